/**
 * A rectangle from the skin: bounds ("Rect"), an image sub-rectangle, a clip area, or a padding,
 * whose four numbers are then the left, top, right and bottom sides.
 */
public class LayoutPart {

    /**
     * For a padding the same four fields hold the sides: x left, y top, width right, height
     * bottom.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Left side of a padding. */
    public int getLeft() {
        // Shares x with getX; a padding has no separate storage.
        return x;
    }

    /** Top side of a padding. */
    public int getTop() {
        return y;
    }

    /** Right side of a padding. */
    public int getRight() {
        return width;
    }
}
