import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one full-screen Canvas that shows the skinned Dialogs, and the screen stack it shares with
 * the lcdui screens (forms, TextBox, the clock canvas). A shown Dialog is drawn on this canvas;
 * any other screen is handed to the Display. show pushes a screen, back and closeCurrent pop it;
 * a Dialog shown over a Dialog takes its place (panels replace each other).
 * Frames are drawn into a back buffer of the skin's size, which a landscape skin on a portrait
 * screen (or the reverse) turns by 90 degrees; keys and pointer follow the turn.
 * Device keys reach the Dialog as toolkit codes: -201..-205 up, down, left, right, fire; the
 * soft keys -6/-7, clear -8 and other device codes as they are; digits, '*' and '#' raw.
 * Every 50 ms a tick on the event thread advances a running Transition or the Dialog's states.
 */
public final class App extends Canvas implements Runnable {

    /** Monitor for a task and the thread that waits for it (BlockingRunnable). */
    public static final Object lock = new Object();

    /**
     * Set once by init; every static accessor reads it, so nothing here may run before init.
     */
    private static App instance;
    private static Screen screen;
    private static int deviceType;

    private final Display display;
    /** Shown screens, the top last: Dialogs, lcdui Displayables, or this canvas with no Dialog. */
    private final Vector stack = new Vector();
    private Image backBuffer;
    private int skinType;
    private boolean rotated;
    private volatile Transition transition;
    private volatile Thread eventThread;
    /** The screen that got the last key press; only it gets that key's repeats and release. */
    private Dialog keyTarget;
    /**
     * At most one tick waits on the event queue; a slow tick makes later beats get skipped, not
     * piled up.
     */
    private volatile boolean tickQueued;

    private App(Display display) {
        this.display = display;
        setFullScreenMode(true);
        // The tick comes from a thread of its own: MicroEmulator's stand-in for java.util.Timer
        // loses a task scheduled between its thread's first look at the task list and its wait,
        // and then waits for good.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(50);
                        if (!tickQueued) {
                            tickQueued = true;
                            App.this.display.callSerially(App.this);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

    /** Creates the host canvas for the MIDlet; runs before anything is shown. */
    public static void init(TTPod midlet) {
        instance = new App(Display.getDisplay(midlet));
        screen = new Screen();
        deviceType = detectDeviceType(System.getProperty("microedition.platform"));
    }

    /** The screen host: size in skin orientation, screen stack, skin type, back buffer. */
    public static Screen getDisplay() {
        return screen;
    }

    /** The window manager: event thread, screen stack, current Dialog, repaint, screen image. */
    public static App getInstance() {
        return instance;
    }

    public static Canvas getCanvas() {
        return instance;
    }

    /**
     * Handset maker, from microedition.platform: 1 Siemens, 2 Motorola, 3 Nokia, 6 Sony Ericsson,
     * 7 Samsung, 0 any other.
     */
    public static int getDeviceType() {
        return deviceType;
    }

    private static int detectDeviceType(String platform) {
        // A null platform counts as unknown; matching ignores case and looks only at the start.
        String p = platform == null ? "" : platform.toLowerCase();
        if (p.startsWith("nokia")) {
            return 3;
        }
        if (p.startsWith("sonyericsson")) {
            return 6;
        }
        if (p.startsWith("samsung") || p.startsWith("sgh")) {
            return 7;
        }
        if (p.startsWith("siemens") || p.startsWith("sie-")) {
            return 1;
        }
        if (p.startsWith("moto") || p.startsWith("mot-")) {
            return 2;
        }
        return 0;
    }

    /** Graphics level: 1 monochrome, 2 colour, 3 colour with alpha blending. */
    public static int getQualityLevel() {
        if (!instance.display.isColor()) {
            return 1;
        }
        // More than two alpha levels, that is more than fully on or off, counts as blending.
        return instance.display.numAlphaLevels() > 2 ? 3 : 2;
    }

    // ---- window manager ----

    public boolean isEventThread() {
        return Thread.currentThread() == eventThread;
    }

    public void callSerially(Runnable r) {
        display.callSerially(r);
    }

    public void show(Displayable d) {
        screen.show(d);
    }

    public void back() {
        screen.closeCurrent();
    }

    /** The Dialog on screen, or null while another screen is on top. */
    public Dialog getCurrent() {
        Object top = top();
        return top instanceof Dialog ? (Dialog)top : null;
    }

    /** A copy of the last frame, which later frames do not change. */
    public Image getScreenImage() {
        Image buffer = backBuffer();
        Image copy = Image.createImage(buffer.getWidth(), buffer.getHeight());
        copy.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    /**
     * Runs t from now on in place of the Dialog's frames: each tick advances it and the frame shows
     * it, until advance() reports the end; then its images are released.
     */
    public void startTransition(Transition t) {
        Transition old = transition;
        transition = t;
        // The replaced transition gives up its images at once; passing the running one again keeps
        // them.
        if (old != null && old != t) {
            old.releaseImages();
        }
        repaint();
    }

    // ---- screen stack ----

    private Object top() {
        synchronized (stack) {
            return stack.isEmpty() ? null : stack.lastElement();
        }
    }

    /** Puts o in place of the top screen, or on top of it, and shows it. */
    private void place(Object o, boolean replace) {
        synchronized (stack) {
            // Asking to replace on an empty stack pushes instead.
            if (replace && !stack.isEmpty()) {
                stack.setElementAt(o, stack.size() - 1);
            } else {
                stack.addElement(o);
            }
        }
        // reveal runs outside the lock, so onActivate and the Display calls never hold it.
        reveal(o);
    }

    private void reveal(Object o) {
        if (o instanceof Dialog) {
            Dialog d = (Dialog)o;
            // A Dialog with no size yet gets the whole screen in skin orientation.
            if (d.getWidth() <= 0 || d.getHeight() <= 0) {
                d.setBounds(0, 0, screen.getWidth(), screen.getHeight());
            }
            d.onActivate();
            // A Dialog is shown through this canvas, so from here on the canvas stands for it.
            o = this;
        }
        if (display.getCurrent() != o) {
            display.setCurrent((Displayable)o);
        }
        if (o == this) {
            repaint();
        }
    }

    private void pop() {
        Object top;
        synchronized (stack) {
            // The bottom screen is never popped; back on the only screen does nothing.
            if (stack.size() < 2) {
                return;
            }
            stack.removeElementAt(stack.size() - 1);
            top = stack.lastElement();
        }
        reveal(top);
    }

    /**
     * The system showed this canvas again, so the screens stacked over the Dialog are gone (an
     * Alert that timed out returns to the previous screen by itself).
     */
    protected void showNotify() {
        synchronized (stack) {
            // Stops at the topmost Dialog, or at this canvas standing in for one after applySkin.
            while (stack.size() > 1 && !(stack.lastElement() instanceof Dialog) && stack.lastElement() != this) {
                stack.removeElementAt(stack.size() - 1);
            }
        }
        repaint();
    }

    // ---- frames ----

    /** Some phones give the full-screen size only once the canvas is shown. */
    protected void sizeChanged(int w, int h) {
        // The buffer is remade at the next paint in the new size.
        backBuffer = null;
        repaint();
    }

    private Image backBuffer() {
        // Sized in skin orientation, so for a turned skin its width is the canvas height.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screen.getWidth(), screen.getHeight());
        }
        return backBuffer;
    }

    /** One tick on the event thread: the running transition, else the Dialog's states. */
    public void run() {
        eventThread = Thread.currentThread();
        // Cleared first, so the timer thread may queue the next tick while this one runs.
        tickQueued = false;
        Transition t = transition;
        if (t != null) {
            // A transition takes every tick; the Dialog's states wait until it ends.
            if (!t.advance()) {
                transition = null;
                t.releaseImages();
            }
            repaint();
            return;
        }
        Dialog d = getCurrent();
        // States are updated only while this canvas is on the display.
        if (d != null && isShown() && d.hasPendingStates()) {
            d.updateStates();
        }
    }

    protected void paint(Graphics g) {
        // The event thread is known only from a callback, so paint, key and pointer handlers all
        // record theirs.
        eventThread = Thread.currentThread();
        Image buffer = backBuffer();
        Transition t = transition;
        Dialog d = getCurrent();
        if (t != null || d != null && d.isActive()) {
            Graphics bg = buffer.getGraphics();
            // Cleared to black each frame, so any part a Dialog does not draw shows black.
            bg.setColor(0);
            bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            GraphicsPainter p = new GraphicsPainter(bg);
            if (t != null) {
                t.paint(p);
            } else {
                p.translate(d.getX(), d.getY());
                d.render(p);
            }
        }
        // with no Dialog, or a hidden one, the last frame, or what was drawn into the back buffer,
        // stays
        if (rotated) {
            // TRANS_ROT90 turns the buffer clockwise, putting the skin's top at the screen's
            // right; translate and skinY follow the same turn.
            g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- input ----

    /** The toolkit code of a device key, in the skin's orientation. */
    private int translate(int keyCode) {
        // Positive codes (digits, '*', '#') pass through unchanged.
        if (keyCode > 0) {
            return keyCode;
        }
        int action = 0;
        try {
            // A code with no game action throws here; it keeps action 0 and passes as it is.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (rotated) {
            // the skin's top is at the screen's right edge
            switch (action) {
                case UP: action = LEFT; break;
                case RIGHT: action = UP; break;
                case DOWN: action = RIGHT; break;
                case LEFT: action = DOWN; break;
            }
        }
        switch (action) {
            case UP: return -201;
            case DOWN: return -202;
            case LEFT: return -203;
            case RIGHT: return -204;
            case FIRE: return -205;
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        // The target is recorded even when null, so a release or repeat after the Dialog has
        // changed is dropped.
        keyTarget = d;
        if (d != null) {
            d.setSlot(translate(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        if (d != null && d == keyTarget) {
            d.release(translate(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        if (d != null && d == keyTarget) {
            d.repeat(translate(keyCode));
        }
    }

    /** Screen point to skin point: x and y of the turned frame. */
    private int skinX(int x, int y) {
        // Turned on a 240-wide canvas, a touch at (230, 10) lands at skin (10, 9).
        return rotated ? y : x;
    }

    private int skinY(int x, int y) {
        return rotated ? getWidth() - 1 - x : y;
    }

    protected void pointerPressed(int x, int y) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        if (d != null) {
            d.layoutAt(skinX(x, y) - d.getX(), skinY(x, y) - d.getY());
        }
    }

    protected void pointerDragged(int x, int y) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        if (d != null) {
            d.drag(skinX(x, y) - d.getX(), skinY(x, y) - d.getY());
        }
    }

    protected void pointerReleased(int x, int y) {
        eventThread = Thread.currentThread();
        Dialog d = getCurrent();
        if (d != null) {
            d.release(skinX(x, y) - d.getX(), skinY(x, y) - d.getY());
        }
    }

    /**
     * The screen host (App.getDisplay()). Its size is the skin's: the canvas size, turned for a
     * landscape skin on a portrait screen.
     */
    public static final class Screen {

        private Screen() {
        }

        public int getWidth() {
            return instance.rotated ? instance.getHeight() : instance.getWidth();
        }

        public int getHeight() {
            return instance.rotated ? instance.getWidth() : instance.getHeight();
        }

        /** Shows d in place of the current screen. */
        public void setCurrent(Dialog d) {
            instance.place(d, true);
        }

        public void setCurrent(Displayable d) {
            instance.place(d, true);
        }

        /** Shows d; it takes the place of a Dialog on top, or goes over another screen. */
        public void show(Dialog d) {
            Object top = instance.top();
            // A Dialog on top, or this canvas standing for one, is replaced; any other screen gets
            // the Dialog over it.
            instance.place(d, top instanceof Dialog || top == instance);
        }

        /** Shows d over the current screen, until back or closeCurrent. */
        public void show(Displayable d) {
            // Showing the Displayable already on top does not push it twice.
            if (instance.top() != d) {
                instance.place(d, false);
            }
        }

        /** Closes the top screen and shows the one under it. */
        public void closeCurrent() {
            instance.pop();
        }

        /** The lcdui screen shown, this canvas while a Dialog is up. */
        public Displayable getCurrent() {
            return instance.display.getCurrent();
        }

        /** 0 portrait skin, 4 and more landscape (SkinLoader takes below 4 as portrait). */
        public int getSkinType() {
            return instance.skinType;
        }

        /**
         * Switches the skin orientation. The Dialog shown belongs to the old skin, so it leaves the
         * canvas, which keeps the last frame until the next Dialog is shown.
         */
        public void applySkin(int type) {
            App app = instance;
            // Type 4 or more is landscape; a 240x320 canvas with type 4 is turned, and a square
            // canvas counts as portrait.
            boolean turn = (type >= 4) != (app.getWidth() > app.getHeight());
            app.skinType = type;
            if (turn != app.rotated) {
                app.rotated = turn;
                // Dropped so the next paint builds it in the turned size.
                app.backBuffer = null;
            }
            synchronized (app.stack) {
                if (!app.stack.isEmpty() && app.stack.lastElement() instanceof Dialog) {
                    // The canvas takes the old-skin Dialog's place, so the next show replaces it
                    // and back never returns to it.
                    app.stack.setElementAt(app, app.stack.size() - 1);
                }
            }
            app.repaint();
        }

        public void setDisplayMode(int type) {
            applySkin(type);
        }

        /** The frame buffer, in the skin's size; what is drawn into it shows until the next frame. */
        public Image getBackBuffer() {
            return instance.backBuffer();
        }

        public boolean isDisplayVisible() {
            return instance.isShown();
        }
    }
}
