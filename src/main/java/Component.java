import javax.microedition.lcdui.Image;

/**
 * A widget with an ID, registered under it in its Dialog. The ID is the item's name.
 */
public class Component extends Widget {

    /**
     * The ID and the widget name are the same value, so init(id) renames the component.
     */
    public String getId() {
        return getName();
    }

    public void init(String id) {
        setName(id);
    }

    public Dialog getCurrentScreen() {
        return getDialog();
    }

    public void setBackground(Image image) {
        setImage(image);
    }

}
