import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: covers (tag, download, search form, background) and renames of non-Latin paths. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverTest {

    /**
     * Each cover is a single colour, so one pixel at the centre tells which picture is shown.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

    /**
     * An 80x80 PNG filled with one colour.
     */
    static byte[] png(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < 80; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = Emulator.home("cover");
        File covers = new File(home, "covers");
        covers.mkdirs();
        // The test server serves these by artist and title. plain.mp3 has no tag picture, and c_
        // asks for Band and Other.
        java.nio.file.Files.write(new File(covers, "Artist C-Song C.png").toPath(), png(BLUE));
        java.nio.file.Files.write(new File(covers, "Band-Other.png").toPath(), png(GREEN));
        // Port 0 makes the system pick a free port. The socket is closed again so that the lyric
        // server can bind that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        testserver.LyricServer.main(new String[] {home.getPath(), String.valueOf(port), covers.getPath()});
        System.setProperty("ttpod.server", "http://127.0.0.1:" + port + "/");
        Emulator.write("music/tagged.mp3", Emulator.mp3("Song T", "Artist T", "Album T", "Pop", png(RED)));
        Emulator.write("music/plain.mp3", Emulator.mp3("Song C", "Artist C", "Album C", "Pop", null));
        // 30 s long, so it is still playing when f_ checks the rename.
        Emulator.write("music/Мелодия.wav", Emulator.wav(30000));
        Emulator.write("music/m1.wav", Emulator.wav(100));
        // This is a rename list as an earlier run leaves it, with the temporary name first and the
        // real name second. e_ expects Песня.wav back and m1.wav gone.
        Emulator.write("data/Rename.dat", "file:///c/music/m1.wav|file:///c/music/Песня.wav\r\n".getBytes("UTF-8"));
        String lib = "";
        // The library order gives the list indices 0 to 3 that play(key, index) waits for.
        String[] names = {"music/tagged.mp3", "music/plain.mp3", "music/Мелодия.wav", "Папка/tune.wav"};
        Emulator.write(names[3], Emulator.wav(30000));
        for (int i = 0; i < names.length; i++)
            lib += Emulator.ROOT_URL + names[i] + "\r\n";
        Emulator.write("data/TTPod.db", lib.getBytes("UTF-8"));
        AppState.flags = 1;
        AppState.downloadCovers = true;
        Emulator.start();
    }

    static AppController app() {
        return AppController.getInstance();
    }

    /** Presses a key (play, next, previous) and waits until the list's track index plays. */
    static void play(int key, final int index) throws Exception {
        Emulator.key(key);
        // Both conditions are needed: the player must be started, and the item must be that exact
        // list entry.
        Emulator.waitFor("track " + index + " plays", () -> app().getPlayerState() == Player.STARTED
                && app().getCurrentPlaylistItem() == app().getCurrentSong().getItem(index), 5000);
    }

    static int centre(Image img) {
        int[] px = new int[1];
        // Reads the one centre pixel; the mask drops the alpha byte.
        img.getRGB(px, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static TextWidget coverView() {
        return (TextWidget) app().getCurrentPanel().findChild("Cover");
    }

    /** Play ('5'): the picture of the ID3 tag shows in the Cover widget. */
    @Test
    public void a_coverFromTheTagShowsInTheCoverWidget() throws Exception {
        // 53 is the key code of '5'. Track 0 is tagged.mp3, whose picture is red.
        play(53, 0);
        Emulator.waitFor("the tag's cover", () -> coverView().getImage() != null && centre(coverView().getImage()) == RED, 5000);
    }

    /** Next ('6'): without a tag picture, ImageLoaderThread fetches the cover from the server. */
    @Test
    public void b_coverIsDownloadedWhenTheTagHasNone() throws Exception {
        // 54 is '6'. Track 1 is plain.mp3, which has no picture, so blue can only come from the
        // server.
        play(54, 1);
        Emulator.waitFor("the downloaded cover", () -> coverView().getImage() != null && centre(coverView().getImage()) == BLUE, 5000);
    }

    /** Online sub-menu, item 1: the form asks title and artist and fetches that cover. */
    @Test
    public void c_coverSearchFormFetchesTheCoverAsked() throws Exception {
        Emulator.pick(Menus.presets[28]);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Emulator.display().getCurrent();
        // The title field starts with the playing track's title, Song C, which b_ left playing.
        assertEquals("Song C", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("Other");
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("Band");
        Emulator.command(Strings.items[1]);
        Emulator.waitFor("the cover asked", () -> coverView().getImage() != null && centre(coverView().getImage()) == GREEN, 5000);
    }

    /** With a cover mode >= 0 the cover is the panel background and the Cover widget is hidden. */
    @Test
    public void d_coverBecomesThePanelBackground() throws Exception {
        // Set before playing so the new cover goes to the background. It is set back to -1 at the
        // end, the mode the other tests run in.
        AppState.coverMode = 0;
        // 52 is '4', back to track 0 with the red tag picture.
        play(52, 0);
        final RootScreen panel = app().getCurrentPanel();
        Emulator.waitFor("the cover as background", () -> panel.getImage() != null && centre(panel.getImage()) == RED, 5000);
        assertFalse(coverView().isVisible());
        AppState.coverMode = -1;
    }

    /** The place of the tag's picture is kept in the library file, for the restored track's cover. */
    @Test
    public void g_tagPicturePlaceIsKeptInTheLibraryFile() throws Exception {
        String url = Emulator.ROOT_URL + "music/tagged.mp3";
        int[] picture = app().getTtpodDb().getByKey(url).picture;
        assertNotNull(picture);
        // Marked as modified so that releaseDatabases writes the file, which a fresh ListModel
        // then reads back.
        app().getTtpodDb().setModified(true);
        app().releaseDatabases();
        RecordItem restored = new ListModel(Emulator.ROOT_URL + "data/TTPod.db").getByKey(url);
        assertArrayEquals(picture, restored.picture);
    }

    static boolean exists(String path) {
        return new File(Emulator.root, path).exists();
    }

    /** Rename.dat left from a previous run: the file gets its name back at start, and the list goes. */
    @Test
    public void e_renameDatIsProcessedAtStart() throws Exception {
        // Rename.dat is handled at start, so this holds whatever order the tests run in.
        assertTrue(exists("music/Песня.wav"));
        assertFalse(exists("music/m1.wav"));
        assertFalse(exists("data/Rename.dat"));
    }

    /** Renaming non-Latin paths on: the file (or only its folder) is renamed before playback and back once stopped ('0'). */
    @Test
    public void f_nonLatinFileIsRenamedForPlaybackAndBack() throws Exception {
        AppState.renameUnicodePaths = true;
        // Track 1, then track 2, which is Мелодия.wav and is renamed only when its own playback
        // starts.
        play(54, 1);
        play(54, 2);
        assertFalse(exists("music/Мелодия.wav"));
        assertTrue(exists("data/_TTPOD_TEMP_OUTPUT"));
        // 48 is '0', stop, after which the name is put back.
        Emulator.key(48);
        Emulator.waitFor("the name back", () -> exists("music/Мелодия.wav"), 5000);
        assertFalse(exists("data/_TTPOD_TEMP_OUTPUT"));
        // The four files are tagged.mp3, plain.mp3, Мелодия.wav and Песня.wav. Any temporary name
        // left over would make five.
        assertEquals("no other name left", 4, new File(Emulator.root, "music").list().length);

        play(54, 3); // only the folder's name is non-Latin: the folder is renamed, the file keeps its name
        // The temporary file holds one line, the temporary URL, then '|', then the real URL.
        String line = new String(java.nio.file.Files.readAllBytes(new File(Emulator.root, "data/_TTPOD_TEMP_OUTPUT").toPath()), "UTF-8").trim();
        assertTrue(line, line.matches("file:///c/\\d+/tune\\.wav\\|file:///c/Папка/tune\\.wav"));
        assertTrue(exists(line.substring(10, line.indexOf('|'))));
        Emulator.key(48);
        Emulator.waitFor("the folder's name back", () -> exists("Папка/tune.wav"), 5000);
    }
}
