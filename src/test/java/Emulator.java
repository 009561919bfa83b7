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
    /**
     * The program's URL for the same folder as root; MicroEmulator's FileSystem maps c/ onto it.
     */
    static final String ROOT_URL = "file:///c/";

    private Emulator() {
    }

    /** A clean home for this test class, with the file root c/ (files may be put there before start). */
    static File home(String name) {
        // Made absolute so that user.home does not depend on the working directory. The folder is
        // wiped so each class starts clean.
        File home = new File("target/test-home/" + name).getAbsoluteFile();
        delete(home);
        // MicroEmulator keeps file root c under user.home/.microemulator/filesystem/c.
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        // Must be set before start(), since the emulator reads its home from here.
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("ttpod.root", ROOT_URL);
        System.setProperty("ttpod.sms", new File(home, "sms-sent.txt").getPath());
        System.setProperty("ttpod.push", new File(home, "push-alarms.txt").getPath());
        return home;
    }

    /** Starts the MIDlet and waits for its first panel; the first-run scan prompt is answered by the test (see scanOnFirstRun). */
    static void start() throws Exception {
        start(new String[0]);
    }

    /** The same with more MicroEmulator arguments before the MIDlet's name, e.g. --device and a descriptor. */
    static void start(String[] more) throws Exception {
        // A test that never called home() still gets a clean home, named "default".
        if (root == null)
            home("default");
        // --usesystemclassloader is what lets a test read the program's static state. --impl adds
        // the file connection API.
        String[] args = {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem"};
        String[] all = new String[args.length + more.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        // The MIDlet's name must come last, after any extra arguments.
        all[all.length - 1] = "TTPod";
        org.microemu.app.Headless.main(all);
        waitFor("a panel is shown", new Check() {
            public boolean ok() {
                // Waits until the panel is not only built but also shown on the display.
                return AppController.getInstance() != null && AppController.getInstance().getCurrentPanel() != null
                        && App.getInstance().getCurrent() == AppController.getInstance().getCurrentPanel();
            }
        }, 20000);
        idle();
    }

    /**
     * Answers the first-run scan prompt (the panel's overlay) with the left soft key, waits until
     * the scan has put that many tracks in the play list, and closes the result dialog the same way.
     */
    static void scanOnFirstRun(final int tracks) throws Exception {
        waitFor("the first-run scan prompt", new Check() {
            public boolean ok() {
                return AppController.getInstance().getCurrentPanel().getOverlay() != null;
            }
        }, 5000);
        // -6 is the left soft key, which answers yes.
        key(-6);
        waitFor("the scan", new Check() {
            public boolean ok() {
                ListModel songs = AppController.getInstance().getCurrentSong();
                return songs != null && songs.size() == tracks;
            }
        }, 10000);
        key(-6);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check comes before the timeout test, so a condition that turns true late still
        // passes. The wait may overrun ms by up to one 50 ms nap plus the check.
        while (!c.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(50);
        }
    }

    /** Lets the event thread run what is queued (ticks, transitions). */
    static void idle() throws Exception {
        // A fixed pause, not a sync. A slower machine may need more.
        Thread.sleep(600);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a device key (lcdui key code, e.g. Canvas.KEY_NUM5 or -6 for the left soft key). */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        // A short gap so that press and release arrive as two separate events.
        Thread.sleep(60);
        display().keyReleased(code);
        idle();
    }

    /** The same, then waits only wait ms instead of idle(). */
    static void key(int code, long wait) throws Exception {
        display().keyPressed(code);
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(wait);
    }

    /** Holds a key long enough for repeats. */
    static void hold(int code, int repeats) throws Exception {
        display().keyPressed(code);
        for (int i = 0; i < repeats; i++) {
            // One repeat every 150 ms.
            Thread.sleep(150);
            display().keyRepeated(code);
        }
        display().keyReleased(code);
        idle();
    }

    /**
     * Presses the device arrow (-1 up, -2 down, -3 left, -4 right, -5 fire) that points that way on
     * the skin: a landscape skin on a portrait screen is turned, and App turns the keys with it.
     */
    static void arrow(int skinKey) throws Exception {
        key(turn(skinKey));
    }

    /** The device arrow for a skin arrow, as arrow(int) presses it. */
    private static int turn(int skinKey) throws Exception {
        // Indexed by -1 - skinKey. Skin up (-1) becomes -4, down (-2) becomes -3, left (-3)
        // becomes -1, right (-4) becomes -2, and fire (-5) stays -5.
        int[] turned = {-4, -3, -1, -2, -5};
        return ((Boolean) field(App.getInstance(), "rotated")).booleanValue() ? turned[-1 - skinKey] : skinKey;
    }

    /** Picks a soft-key menu entry as a user does: left soft key, down to it, right into sub-menus, fire. */
    static void pick(MenuItem entry) throws Exception {
        pick(entry, 600);
    }

    /**
     * The same, waiting only wait ms after each key on the way (idle() waits 600 ms; a test that
     * times playback needs it quicker); the last key, fire, is always followed by idle().
     */
    static void pick(MenuItem entry, long wait) throws Exception {
        java.util.Vector path = new java.util.Vector();
        // An item's parent is its PopupMenu, and that menu's parent is the item that opens it. The
        // walk stops at the top menu, and the path is built top-down.
        for (Widget c = entry; c instanceof MenuItem; c = c.getParent().getParent())
            path.insertElementAt(c, 0);
        key(-6, wait);
        for (int i = 0; i < path.size(); i++) {
            MenuItem m = (MenuItem) path.elementAt(i);
            PopupMenu menu = (PopupMenu) m.getParent();
            // The focus is read through reflection. More presses than there are entries means the
            // item cannot be reached.
            for (int n = 0; menu.getItem(((Integer) field(menu, "focus")).intValue()) != m; n++) {
                if (n > menu.size())
                    throw new AssertionError("cannot reach " + m.getLabel());
                // turn(-2) so that the press means down on the skin, even when the skin is turned.
                key(turn(-2), wait);
            }
            // Right opens each sub-menu on the path, and fire picks the last entry.
            if (i < path.size() - 1)
                key(turn(-4), wait);
            else
                key(turn(-5));
        }
    }

    /** A private field of the program's object, for state it does not show otherwise. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        idle();
    }

    /** Picks the command with this label on the current screen (a form or list), as its soft key does. */
    static void command(String label) throws Exception {
        javax.microedition.lcdui.Displayable cur = display().getCurrent();
        // Displayable has no public getter for its commands, hence the reflection.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector cmds = (java.util.Vector) m.invoke(cur);
        for (int i = 0; i < cmds.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) cmds.elementAt(i);
            if (c.getLabel().equals(label)) {
                // This goes to the display directly, as the soft key would, so the program's own
                // command listener runs.
                display().commandAction(c, cur);
                idle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + cur);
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
        // 8000 Hz mono 8-bit is one byte per sample. For example, 30000 ms gives n = 240000 bytes,
        // so the file is 240044 bytes.
        int rate = 8000, n = rate * millis / 1000;
        byte[] b = new byte[44 + n];
        String riff = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++)
            b[i] = (byte) riff.charAt(i);
        // The RIFF size counts everything after its own 8-byte header: 36 + n.
        le(b, 4, 36 + n);
        // These are the fmt fields: chunk size 16, PCM 1, one channel, the rate, a byte rate equal
        // to the rate, a block of 1 byte, and 8 bits.
        le(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        le(b, 24, rate);
        le(b, 28, rate);
        b[32] = 1;
        b[34] = 8;
        b[36] = 'd'; b[37] = 'a'; b[38] = 't'; b[39] = 'a';
        // The data chunk size is n, the sample bytes after the 44-byte header.
        le(b, 40, n);
        return b;
    }

    /** An MP3 file: an ID3v2.3 tag with the given text frames (and a PNG picture), then an MPEG frame header and 30 s of silence. */
    static byte[] mp3(String title, String artist, String album, String genre, byte[] png) throws Exception {
        java.io.ByteArrayOutputStream tag = new java.io.ByteArrayOutputStream();
        frame(tag, "TIT2", text(title));
        frame(tag, "TPE1", text(artist));
        frame(tag, "TALB", text(album));
        frame(tag, "TCON", text(genre));
        if (png != null) {
            java.io.ByteArrayOutputStream p = new java.io.ByteArrayOutputStream();
            // The APIC body is: text encoding 0, the MIME type ending in 0, picture type 3, an
            // empty description ending in 0, then the image.
            p.write(0);
            p.write("image/png".getBytes("ISO-8859-1"));
            p.write(new byte[] {0, 3, 0});
            p.write(png);
            frame(tag, "APIC", p.toByteArray());
        }
        byte[] t = tag.toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The ID3v2.3 header is version 3.0 with no flags, then the tag size without the header in
        // four 7-bit bytes. For example, 300 bytes gives 0, 0, 2, 44.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) (t.length >> 21 & 127), (byte) (t.length >> 14 & 127), (byte) (t.length >> 7 & 127), (byte) (t.length & 127)});
        out.write(t);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44});  // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
        // At 128 kbit/s, 16000 bytes play for one second, so 480000 bytes make 30 s.
        out.write(new byte[480000]);  // about 30 s
        return out.toByteArray();
    }

    private static byte[] text(String s) throws Exception {
        byte[] b = s.getBytes("ISO-8859-1");
        // The leading 0 byte marks ISO-8859-1 text.
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    private static void frame(java.io.ByteArrayOutputStream out, String id, byte[] body) throws Exception {
        out.write(id.getBytes("ISO-8859-1"));
        // In v2.3 the frame size is a plain 32-bit big-endian number (not 7-bit bytes), followed
        // by two flag bytes.
        out.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, 0, 0});
        out.write(body);
    }

    private static void le(byte[] b, int at, int v) {
        // Little-endian, as WAV needs.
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
        // The lock is taken before callSerially, so notify cannot come before wait starts. The
        // wait gives up after 5 s.
        synchronized (done) {
            // Painting runs on the event thread, where the program paints its screens.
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

    /**
     * Depth first, since a folder only goes once it is empty. listFiles is null for a plain file.
     */
    static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null)
            for (int i = 0; i < list.length; i++)
                delete(list[i]);
        f.delete();
    }
}
