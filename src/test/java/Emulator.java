import java.io.File;
import java.io.FileOutputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts TTPod in MicroEmulator's headless mode inside the test JVM (one start per
 * test class, as Surefire forks a JVM per class) and drives it as a user would: keys, taps, files
 * under the file root c/. The MIDlet's classes come from the system class loader, so a test reads
 * the program's state directly.
 */
final class Emulator {
    /** The file root c/ as a folder, and as the URL the program sees. */
    static File root;
    static final String ROOT_URL = "file:///c/";

    private Emulator() {
    }

    /** A clean home for this test class, with the file root c/ (files may be put there before start). */
    static File home(String name) {
        File home = new File("target/test-home/" + name).getAbsoluteFile();
        delete(home);
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("ttpod.root", ROOT_URL);
        System.setProperty("ttpod.sms", new File(home, "sms-sent.txt").getPath());
        return home;
    }

    /** Starts the MIDlet and waits for its first panel; the first-run scan prompt is answered by the test. */
    static void start() throws Exception {
        if (root == null)
            home("default");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "TTPod"});
        waitFor("a panel is shown", new Check() {
            public boolean ok() {
                return AppController.getInstance() != null && AppController.getInstance().getCurrentPanel() != null
                        && App.getInstance().getCurrent() == AppController.getInstance().getCurrentPanel();
            }
        }, 20000);
        idle();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(50);
        }
    }

    /** Lets the event thread run what is queued (ticks, transitions). */
    static void idle() throws Exception {
        Thread.sleep(600);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a device key (lcdui key code, e.g. Canvas.KEY_NUM5 or -6 for the left soft key). */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(60);
        display().keyReleased(code);
        idle();
    }

    /** Holds a key long enough for repeats. */
    static void hold(int code, int repeats) throws Exception {
        display().keyPressed(code);
        for (int i = 0; i < repeats; i++) {
            Thread.sleep(150);
            display().keyRepeated(code);
        }
        display().keyReleased(code);
        idle();
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        idle();
    }

    /** Writes a file under the file root c/. */
    static File write(String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** A silent PCM WAV of the given length. */
    static byte[] wav(int millis) {
        int rate = 8000, n = rate * millis / 1000;
        byte[] b = new byte[44 + n];
        String riff = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++)
            b[i] = (byte) riff.charAt(i);
        le(b, 4, 36 + n);
        le(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        le(b, 24, rate);
        le(b, 28, rate);
        b[32] = 1;
        b[34] = 8;
        b[36] = 'd'; b[37] = 'a'; b[38] = 't'; b[39] = 'a';
        le(b, 40, n);
        return b;
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }

    /** Saves what the screen shows as a PNG (for a look by eye). */
    static void shot(String file) throws Exception {
        final DisplayAccess d = display();
        javax.microedition.lcdui.Displayable cur = (javax.microedition.lcdui.Displayable) d.getCurrent();
        int w = cur.getWidth(), h = cur.getHeight();
        final Image img = Image.createImage(w, h);
        final Object done = new Object();
        synchronized (done) {
            d.getDisplay().callSerially(new Runnable() {
                public void run() {
                    d.paint(img.getGraphics());
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, px, 0, w);
        ImageIO.write(bi, "png", new File(file));
    }

    static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null)
            for (int i = 0; i < list.length; i++)
                delete(list[i]);
        f.delete();
    }
}
