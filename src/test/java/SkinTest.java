/*
 * Starts the app once with prepared skins under the root's skin/ folder (a folder skin, a .tsk zip
 * holding two skin XMLs, a broken XML and a folder with only an image), plus a splash image and an
 * MP3 with an embedded cover. The tests, run in name order, switch skins through the skins menu
 * and check the panel background and the Play/Pause button image, then custom and cover
 * backgrounds, and last some widgets given plain input. Every generated image is one solid colour,
 * so the single pixel read by pixel() tells which file a panel used. Each test continues from the
 * skin and panel the previous one leaves.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: skins from the menu (folder, .tsk, broken), skin images, custom and cover backgrounds, splash. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkinTest {
    /**
     * Base URL of the skin folder; menu entry names and AppState.path are compared against it.
     */
    static final String SKINS = Emulator.ROOT_URL + "skin/";
    /**
     * Written by the watcher thread in start() and read by a_; volatile so the test thread sees
     * the write.
     */
    static volatile Image splashSeen;

    /**
     * Solid-colour PNG of w by h pixels, encoded with ImageIO.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bi.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    /** A skin with the four panels; Main has the bitmap "bg" as background and "btn" on its button. */
    static byte[] skin(String name, String bg, String btn) throws Exception {
        // Shared menu bar, menu and dialog styles inserted into every panel.
        String bar = "<MenuBar Rect=\"0,204,176,16\" Background=\"#303030\" Foreground=\"#FFFFFF\"/>"
                + "<Menu Background=\"#202020\" Foreground=\"#FFFFFF\" BarSelected=\"#80C0FF\"/>"
                + "<Dialog Background=\"#202020\" Foreground=\"#FFFFFF\"/>";
        // Bitmap paths start with '/' and resolve inside the skin folder or archive, as c_ shows
        // with /img/btn.png.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Theme Name=\"" + name + "\">\n"
                + " <Bitmap ID=\"bg\" File=\"" + bg + "\"/>\n <Bitmap ID=\"btn\" File=\"" + btn + "\"/>\n"
                + " <Panel ID=\"Main\" Rect=\"0,0,176,220\" Background=\"bg\">" + bar
                + "  <Button ID=\"PlayPauseButton\" Rect=\"70,150,36,36\" Bitmap=\"btn\"/>"
                + "  <Text ID=\"Title\" Rect=\"4,4,168,16\" Foreground=\"#FFFFFF\"/><Text ID=\"Hint\" Rect=\"4,180,168,16\"/></Panel>\n"
                + " <Panel ID=\"List\" Rect=\"0,0,176,220\" Background=\"#000000\">" + bar
                + "<ListBox ID=\"PlayList\" Rect=\"0,0,176,204\"/></Panel>\n"
                + " <Panel ID=\"Lyric\" Rect=\"0,0,176,220\">" + bar + "<LyricShow ID=\"LyricShow\" Rect=\"0,0,176,204\"/></Panel>\n"
                + " <Panel ID=\"Equalizer\" Rect=\"0,0,176,220\">" + bar + "<Equalizer ID=\"Equalizer\" Rect=\"0,0,176,204\"/></Panel>\n"
                + "</Theme>\n").getBytes("UTF-8");
    }

    /** An MP3 file: an ID3v2.3 tag holding only an APIC picture, then MPEG-1 layer III frame headers. */
    static byte[] mp3(byte[] png) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // n is the APIC frame body: 1 encoding byte, 9 for image/png, 3 for the MIME terminator,
        // picture type 3 and the empty description's terminator, then the PNG; t adds the 10-byte
        // frame header to give the tag size.
        int n = 1 + 9 + 3 + png.length, t = 10 + n;
        // The tag size uses the ID3v2 syncsafe form, 7 bits a byte, filling only the two low
        // bytes, so t must stay below 16384; t = 300 gives the bytes 2 and 44.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (t >> 7 & 127), (byte) (t & 127)});
        out.write("APIC".getBytes("ISO-8859-1"));
        // Four-byte big-endian frame size with only the low two bytes filled, two flag bytes, then
        // text encoding 0.
        out.write(new byte[] {0, 0, (byte) (n >> 8), (byte) n, 0, 0, 0});
        out.write("image/png".getBytes("ISO-8859-1"));
        out.write(new byte[] {0, 3, 0});
        out.write(png);
        // 400 frames of about 26 ms give roughly ten seconds of audio; only the four header bytes
        // of each frame are set.
        for (int i = 0; i < 400; i++) { // 128 kbit/s, 44.1 kHz: 417 bytes, 26 ms a frame
            byte[] f = new byte[417];
            f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x90; f[3] = 0x44;
            out.write(f);
        }
        return out.toByteArray();
    }

    /**
     * Adds an uncompressed entry; ZipOutputStream needs the size and CRC-32 set before
     * putNextEntry for STORED entries and throws otherwise.
     */
    static void stored(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.home("skin");
        Emulator.write("skin/blue/skin.xml", skin("Blue", "/bg.png", "/btn.png"));
        Emulator.write("skin/blue/bg.png", png(176, 220, 0x0000FF));
        Emulator.write("skin/blue/btn.png", png(36, 36, 0xFFFF00));
        ByteArrayOutputStream tsk = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(tsk);
        // skin.xml names images absent from the archive, so the red background and cyan button in
        // c_ show the loader took skinSmall.xml for the 176x220 screen.
        stored(zip, "skin.xml", skin("Other size", "/none.png", "/none.png"));
        stored(zip, "skinSmall.xml", skin("Red", "/bg.png", "/img/btn.png")); // 176x220 is "Small"
        stored(zip, "bg.png", png(176, 220, 0xFF0000));
        stored(zip, "img/btn.png", png(36, 36, 0x00FFFF));
        zip.close();
        Emulator.write("skin/red.tsk", tsk.toByteArray());
        // Unclosed Theme element, so loading this skin fails; d_ relies on that.
        Emulator.write("skin/bad/skin.xml", "<Theme Name=\"Bad\"><Bitmap ID=\"bg\" File=\"/bg.png\"/>".getBytes("UTF-8"));
        // Not listed among the skins (b_ counts four) and is the image e_ browses to.
        Emulator.write("skin/pics/wall.png", png(176, 220, 0x00FF00)); // a folder without a skin XML
        // 37 by 23 so a_ can recognise this image by its width.
        Emulator.write("splash/splash", png(37, 23, 0x808080));
        // saved settings of an earlier session: a skin that is gone
        AppState.path = SKINS + "gone/skin.xml";
        AppState.coverMode = 0; // a cover is the panel background
        AppState.downloadCovers = true; // with readTagCovers: the cover is read from the tag
        // One track whose tag carries a 40 by 40 magenta cover, used by f_.
        Emulator.write("music/one.mp3", mp3(png(40, 40, 0xFF00FF)));
        // Polls until the controller has a current panel, keeping the image of any non-panel
        // screen shown meanwhile, which is how a_ sees the splash; a daemon so it cannot keep the
        // JVM alive.
        Thread watch = new Thread() {
            public void run() {
                while (AppController.getInstance() == null || AppController.getInstance().getCurrentPanel() == null) {
                    App app = App.getInstance();
                    Dialog shown = app != null ? app.getCurrent() : null;
                    if (shown != null && !(shown instanceof RootScreen) && shown.getImage() != null)
                        splashSeen = shown.getImage();
                    Thread.yield();
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        Emulator.start();
        // The first start asks whether to scan; -7 declines so f_ can scan later from the menu.
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return panel().getOverlay() != null;
            }
        }, 5000);
        Emulator.key(-7); // no scan yet
    }

    /** Picks the skin menu's entry for url (Main menu > View > Skins). */
    static void pickSkin(String url) throws Exception {
        // The last item of presets[7] is the skins submenu, whose entries are named by skin URL.
        PopupMenu skins = Menus.presets[7].getLastItem();
        // Picks each entry whose name equals url; with no match nothing happens.
        for (int i = 0; i < skins.size(); i++)
            if (url.equals(skins.getItem(i).getName()))
                Emulator.pick(skins.getItem(i));
    }

    static RootScreen panel() {
        return AppController.getInstance().getCurrentPanel();
    }

    /**
     * Reads the pixel at (5, 5) and drops the alpha byte, leaving 0xRRGGBB.
     */
    static int pixel(Image img) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 5, 5, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static int buttonPixel() {
        Component button = (Component) panel().findChild("PlayPauseButton");
        // The button's image is held in the first alternate slot of its style.
        return pixel(((Themed) button).getStyle().altSlots[0].getImage());
    }

    @Test
    public void a_startFallsBackToDefaultSkinAndShowsSplash() throws Exception {
        // The saved path named a missing skin, so start fell back to the built-in default
        // resource.
        assertEquals("resource://skin/default/skin.xml", AppState.path);
        assertEquals("Main", panel().getName()); // with the first-run scan prompt (start())
        assertNotNull("the Play/Pause button is loaded from the skin", panel().findChild("PlayPauseButton"));
        assertNotNull("the splash from the root's splash/ was shown", splashSeen);
        assertEquals(37, splashSeen.getWidth());
        assertFalse("no font/myfont.bin: native fonts", TextFont.isBitmapFont());
    }

    @Test
    public void b_folderSkinFromMenuReloadsPanelsAndIsKept() throws Exception {
        PopupMenu skins = Menus.presets[7].getLastItem();
        assertEquals(4, skins.size()); // default, blue/, bad/, red.tsk
        RootScreen before = panel();
        pickSkin(SKINS + "blue/");
        // A skin change builds new panels, so the RootScreen object differs.
        assertNotSame(before, panel());
        assertEquals("Main", panel().getName());
        assertEquals(0x0000FF, pixel(panel().getImage()));
        assertEquals(0xFFFF00, buttonPixel());
        // A folder skin is stored as the path of its skin.xml, while an archive is stored by its
        // own URL (c_).
        assertEquals(SKINS + "blue/skin.xml", AppState.path);
        Emulator.shot("target/skin-blue.png");
        // Save, clear and load to show the path persists.
        new AppState().save();
        AppState.path = null;
        new AppState().load();
        assertEquals(SKINS + "blue/skin.xml", AppState.path);
    }

    @Test
    public void c_archiveSkinImagesComeFromTheTsk() throws Exception {
        pickSkin(SKINS + "red.tsk");
        assertEquals(SKINS + "red.tsk", AppState.path);
        // themeArchive is set while a .tsk skin is in use; d_ checks it survives a failed change.
        assertNotNull(SkinLoader.themeArchive);
        assertEquals(0xFF0000, pixel(panel().getImage()));
        assertEquals(0x00FFFF, buttonPixel());
    }

    @Test
    public void d_failedSkinChangeKeepsTheCurrentSkin() throws Exception {
        // Taken before the failed pick: path, archive, theme name, panel object and menu check
        // marks must all stay with red.tsk.
        SkinArchive archive = SkinLoader.themeArchive;
        RootScreen before = panel();
        pickSkin(SKINS + "bad/");
        assertEquals(SKINS + "red.tsk", AppState.path);
        assertSame(archive, SkinLoader.themeArchive);
        assertEquals("About skin still names the skin in use", "Red", SkinLoader.themeName);
        assertSame(before, panel());
        PopupMenu skins = Menus.presets[7].getLastItem();
        for (int i = 0; i < skins.size(); i++)
            assertEquals(skins.getItem(i).getName(), (SKINS + "red.tsk").equals(skins.getItem(i).getName()),
                    skins.getItem(i).isChecked());
        // the panels still load their images from the archive: to the List panel and back
        ImageCache.releaseCache(0);
        // With the cache released, moving to List (50, Canvas.KEY_NUM2) and back (49, KEY_NUM1)
        // makes Main load its images again, and they must still come from the archive.
        Emulator.key(50);
        assertEquals("List", panel().getName());
        Emulator.key(49);
        assertEquals(0xFF0000, pixel(panel().getImage()));
        assertEquals(0x00FFFF, buttonPixel());
    }

    @Test
    public void e_customBackgroundFromMenu() throws Exception {
        Emulator.pick(Menus.presets[105]); // View > Background image: none chosen yet
        Emulator.key(-6); // "open an image through the file system"
        // Path from the browser's root to the image; for each row, -2 moves down until the
        // selected label matches, at most list length times, and -5 opens it.
        String[] rows = {"c/", "skin/", "pics/", "wall.png"};
        for (int i = 0; i < rows.length; i++) {
            ListWidget list = (ListWidget) panel().findChild("PlayList");
            for (int n = 0; n < list.getCount() && !rows[i].equals(list.getSelected().getLabel()); n++)
                Emulator.key(-2);
            Emulator.key(-5);
        }
        // Choosing the file sets backgroundMode 1 and checks the menu item.
        assertEquals(1, AppState.backgroundMode);
        assertTrue(Menus.presets[105].isChecked());
        Emulator.key(Canvas.KEY_NUM1); // the Main panel
        assertEquals(0x00FF00, pixel(panel().getImage()));
        // Each pick of presets[105] toggles: -1 restores the skin's red background, and the next
        // pick turns the chosen image on again without browsing.
        Emulator.pick(Menus.presets[105]);
        assertEquals(-1, AppState.backgroundMode);
        assertEquals(0xFF0000, pixel(panel().getImage()));
        Emulator.pick(Menus.presets[105]);
        assertEquals(1, AppState.backgroundMode);
        Emulator.pick(Menus.presets[105]);
        assertEquals(-1, AppState.backgroundMode);
        assertEquals(0xFF0000, pixel(panel().getImage()));
    }

    @Test
    public void f_coverAsBackground() throws Exception {
        // With coverMode 0 and downloadCovers set in start(), the playing track's tag cover is
        // expected to become the panel background.
        Emulator.pick(Menus.presets[9]); // Scan
        Emulator.key(-6);
        Emulator.waitFor("the scan", new Emulator.Check() {
            public boolean ok() {
                return AppController.getInstance().getCurrentSong() != null
                        && AppController.getInstance().getCurrentSong().size() == 1;
            }
        }, 10000);
        Emulator.key(-6);
        Emulator.key(-5); // play
        Emulator.waitFor("the cover of the playing song", new Emulator.Check() {
            public boolean ok() {
                return AppController.getInstance().getCoverImage() != null;
            }
        }, 5000);
        Emulator.idle();
        // assertSame: the very image object held by the controller is the background.
        assertSame(AppController.getInstance().getCoverImage(), panel().getImage());
    }

    /** Issue 19: a play-once animation stops, an icon with more labels than frames, bars painted before a maximum is set. */
    @Test
    public void g_skinnedWidgetsOnPlainInput() throws Exception {
        AnimationWidget anim = new AnimationWidget("Once");
        LayoutData frames = new LayoutData();
        frames.margins = new int[] {0, 2, 1000}; // two frames, 1 ms apart
        frames.visibility = new boolean[] {true};
        anim.setStyle(frames);
        new Dialog().appendChild(anim);
        // Started, styled, then set to play once; four ticks 5 ms apart run past the last frame,
        // after which tick() returns false.
        anim.setRunning(true);
        anim.applyStyle();
        anim.enableLoop(false);
        boolean ticked = true;
        for (int i = 0; i < 4; i++, Thread.sleep(5))
            ticked = anim.tick();
        assertFalse("a play-once animation stops after its last frame", ticked);

        FrameItem icon = new FrameItem("Labels");
        icon.setLabel("a,b,c,d");
        LayoutData labels = new LayoutData();
        labels.margins = new int[] {0, 3};
        icon.setStyle(labels);
        icon.applyStyle(); // no exception: the fourth label has no frame

        // Both bars get bounds but no maximum; the test passes if neither paint throws.
        GraphicsPainter g = new GraphicsPainter(Image.createImage(6, 60).getGraphics());
        ProgressBar bar = new ProgressBar();
        bar.setBounds(0, 0, 6, 60);
        bar.paint(g); // no maximum set yet
        ProgressBarBorder scroll = new ProgressBarBorder();
        scroll.setBounds(0, 0, 6, 60);
        scroll.paint(g);
    }
}
