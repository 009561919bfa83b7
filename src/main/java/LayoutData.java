/**
 * Данные оформления элемента: текст, флаги, группы чисел, части и изображения.
 */
public final class LayoutData
{
    public int type;
    public String text;
    public boolean[] flags;
    public int[][] spans;           // 4 группы
    public LayoutPart[] parts;      // 3 части

    public LayoutData() {
        // Both flags start true; the other arrays are sized here, and the fields left unset stay
        // null.
        this.flags = new boolean[] {true, true};
        this.spans = new int[4][];
        this.parts = new LayoutPart[3];
        this.slots = new ImageRef[1];
        this.sizes = new int[1];
    }

    public boolean[] visibility;
    public int[][] gridSpans;       // [0][0] — цвет бордера, [1][0] — цвет заливки
    public LayoutPart[] altParts;
    public ImageRef[] slots;
    public int[] sizes;
    /**
     * BorderedImageBox reads up to three entries and accepts shorter arrays or null entries.
     */
    public ImageRef[] altSlots;     // Изображения бара: [0] ползунок, [1] начало, [2] конец
    /**
     * BorderedImageBox needs at least four entries when this array is not null.
     */
    public int[] margins;           // [0],[1] — отступы, [2] — ориентация, [3] — толщина
}
