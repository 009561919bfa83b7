import javax.microedition.lcdui.Image;

/**
 * An animation between two screens: animate/start fill the fields below, call prepare() and hand
 * the transition to App, which calls advance() and paint(p) each frame until advance() returns
 * false, and finally releaseImages().
 * Positions are screen coordinates. The "from" screen moves from (fromStartX, y) to (fromEndX, y);
 * a null "from" screen slides the picture App last showed.
 */
public abstract class Transition {

    protected Widget fromScreen, toScreen;
    protected int fromStartX, fromStartY, fromEndX, fromEndY;
    protected int toStartX, toStartY, toEndX, toEndY;
    protected int stepX, stepY;
    /** Limits the painting when set. */
    protected LayoutPart clipArea;

    public static void animate(Transition t, Widget from, int fromStartX, int fromEndX, int fromY,
            Widget to, int toStartX, int toStartY, int toEndX, int toEndY, int stepX, int stepY) {
        // A null transition starts nothing and leaves the visibility of to untouched.
        if (t == null) {
            return;
        }
        t.fromScreen = from;
        t.fromStartX = fromStartX;
        t.fromEndX = fromEndX;
        // Both y values are fromY, so the "from" screen only moves horizontally.
        t.fromStartY = fromY;
        t.fromEndY = fromY;
        t.toScreen = to;
        t.toStartX = toStartX;
        t.toStartY = toStartY;
        t.toEndX = toEndX;
        t.toEndY = toEndY;
        t.stepX = stepX;
        t.stepY = stepY;
        // the "from" picture is taken without the moving screen, which a closing slide still shows
        boolean visible = to != null && to.isVisible();
        if (to != null) {
            to.setVisible(false);
        }
        t.prepare();
        // Restores the previous visibility so that starting the transition does not change it.
        if (to != null) {
            to.setVisible(visible);
        }
        // Handed to App only after prepare has run and every field is set.
        App.getInstance().startTransition(t);
    }

    public static void start(Transition t, Widget from, int fromStartX, int fromEndX, int fromY,
            Widget to, int toStartX, int toStartY, int toEndX, int toEndY, int stepX, int stepY) {
        animate(t, from, fromStartX, fromEndX, fromY, to, toStartX, toStartY, toEndX, toEndY, stepX, stepY);
    }

    /** The slides do not depend on the screen size. */
    public void onResize(int width, int height) {
    }

    /** Moves one step; false once everything has arrived. */
    public abstract boolean advance();

    public abstract void paint(GraphicsPainter g);

    public void prepare() {
    }

    /** Drops the screens and pictures once the transition has ended. */
    public void releaseImages() {
        // Dropping the references lets the screens and pictures be collected after the transition.
        fromScreen = null;
        toScreen = null;
        clipArea = null;
    }

    public void setNextScreen(Widget screen) {
        toScreen = screen;
    }

    public void setPrevScreen(Widget screen) {
        fromScreen = screen;
    }

    public void setBase(Widget screen) {
        setPrevScreen(screen);
    }

    public void captureScreen(Widget screen) {
        setPrevScreen(screen);
    }

    public void setSource(Widget screen) {
        setNextScreen(screen);
    }

    /** Uses the picture cached under a closing popup as the "from" picture. */
    public void restoreScreen(Widget item) {
        Image img = item.getCachedImage();
        if (img != null) {
            // The picture becomes a screen the size of the image. Background 0 is opaque black,
            // filled under the image. Without a cached image the current "from" screen is kept.
            Widget picture = new Widget();
            picture.setBounds(0, 0, img.getWidth(), img.getHeight());
            picture.setBackgroundColor(0);
            picture.setImage(img);
            setPrevScreen(picture);
        }
    }

    public void setClipArea(LayoutPart area) {
        clipArea = area;
    }
}
