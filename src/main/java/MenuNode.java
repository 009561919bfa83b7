// Узел дерева: три строки и дочерние узлы
public final class MenuNode
{
    /**
     * Fields are public and set directly; the class has no methods.
     */
    public String name;
    public String path;
    public String value;
    public MenuNode[] children; // Дочерние узлы
}
