/*
 * Starts the emulator once with a local HTTP lyric server and seven one-minute tracks, each named
 * for the lyric path it tests: the lyric folder, a file beside the track, one server match, two
 * matches, none, a match found only by the search form, and a malformed local file. The tests run
 * in name order on shared state: the offset b_ saves, the AUTO_SEARCH switch d_ turns on and f_
 * toggles, and the server URL h_ swaps and restores. Each test plays a track from the List panel,
 * moves right to the Lyric panel and waits for LyricsScreen's state: 5 once a lyric is shown, -1
 * when there is none.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: lyrics on the Lyric panel, local lookup, online search, offset, save. One start, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LyricsTest {
    /**
     * The folder the test server serves lyrics from; its file names are what the program's queries
     * must match.
     */
    static File server;
    /** a_local.lrc: a BOM, header tags, an untimed and a malformed line, then the timed lines. */
    static final String LOCAL = "\uFEFF[ti:Song]\r\n[ar:Artist]\r\nplain words\r\n[00:0x.00]Bad\r\n"
            + "[00:01.00]First line\r\n[00:02.50][00:06.00]Twice\r\n[00:04.00]Third\r\n";

    static AppController app() {
        return AppController.getInstance();
    }

    static void put(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Reads back a file under the file root as UTF-8, to check what the program saved.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Emulator.root, path).toPath()), "UTF-8");
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = Emulator.home("lyrics");
        server = new File(home, "server");
        server.mkdirs();
        put(server, "c_one.lrc", "[ar:Solo]\n[00:01.00]Only one\n[00:04.00]Second\n");
        put(server, "Ann-d_twin.lrc", "[00:01.00]Ann sings\n");
        put(server, "Bob-d_twin.lrc", "[00:01.00]Bob sings\n");
        put(server, "Searched.lrc", "[ar:Someone]\n[00:01.00]Found by the form\n");
        put(server, "Live at home.lrc", "[00:01.00]Found with its odd type\n");
        // Binding to port 0 and closing finds a free port, which the server then takes;
        // ttpod.server points the program at it.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        testserver.LyricServer.main(new String[] {server.getPath(), "" + port});
        System.setProperty("ttpod.server", "http://127.0.0.1:" + port + "/");
        String[] tracks = {"a_local", "b_own", "c_one", "d_twin", "e_none", "f_form", "g_bad"};
        for (int i = 0; i < tracks.length; i++)
            Emulator.write("music/" + tracks[i] + ".wav", Emulator.wav(60000));
        // Local lyric files: a_local and g_bad in the lyric folder, b_own beside its track.
        Emulator.write("lyric/a_local.lrc", LOCAL.getBytes("UTF-8"));
        Emulator.write("lyric/g_bad.lrc", "[00:0x.00]Bad time\n[1:2:3:4]Worse\n".getBytes("UTF-8"));
        Emulator.write("music/b_own.lrc", "[00:01.00]Beside the track\n".getBytes("UTF-8"));
        Emulator.start();
        final RootScreen panel = app().getCurrentPanel();
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return panel.getOverlay() != null;
            }
        }, 5000);
        // The left soft key accepts the scan prompt; the wait for all 7 tracks ends the scan, and
        // the second key closes its result.
        Emulator.key(-6); // scan
        Emulator.waitFor("the scan", new Emulator.Check() {
            public boolean ok() {
                return app().getTtpodDb() != null && app().getTtpodDb().size() == 7;
            }
        }, 10000);
        Emulator.key(-6); // the result dialog
    }

    static void panel(String name) throws Exception {
        // The right arrow steps to the next panel; up to four steps are tried, and the assertion
        // fails if the panel is never reached.
        for (int i = 0; i < 4 && !name.equals(app().getCurrentPanel().getName()); i++) {
            Emulator.key(-4);
            Thread.sleep(300);
        }
        assertEquals(name, app().getCurrentPanel().getName());
    }

    /** Plays the track from the List panel, then shows the Lyric panel. */
    static LyricsScreen play(String track) throws Exception {
        panel("List");
        ListWidget list = (ListWidget) app().getCurrentPanel().findChild("PlayList");
        // Row 0 is taken as the row that opens the list, so fire first opens it.
        if (list.getSelectedIndex() == 0)
            Emulator.key(-5); // open the list
        // Moves down at most 10 rows looking for the track's row before firing to play it.
        for (int i = 0; i < 10 && !list.getSelected().getLabel().endsWith(track + ".wav"); i++)
            Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(track + ".wav", app().getCurrentPlaylistItem().fields[1]);
        panel("Lyric");
        return (LyricsScreen) app().getCurrentPanel().findChild("LyricShow");
    }

    static void state(final LyricsScreen view, final int state) throws Exception {
        Emulator.waitFor("lyric state " + state, new Emulator.Check() {
            public boolean ok() {
                return view.getState() == state;
            }
        }, 8000);
    }

    static void hint(final String text) throws Exception {
        final TextWidget hint = (TextWidget) app().getCurrentPanel().findChild("Hint");
        Emulator.waitFor("the hint " + text, new Emulator.Check() {
            public boolean ok() {
                return text.equals(hint.getText());
            }
        }, 8000);
    }

    @Test
    public void a_localLyricFollowsPlaybackAndOptionsShow() throws Exception {
        final LyricsScreen view = play("a_local");
        state(view, 5);
        // "Twice" starts at 2500, so 2600 falls on it, and 4100 falls on "Third", which starts at
        // 4000.
        assertEquals("Twice", view.player.getLine(view.player.indexAt(2600)));
        assertEquals("Third", view.player.getLine(view.player.indexAt(4100)));
        // Between 2600 and 3900 ms of playback the highlighted row, read at the private
        // currentIndex, must be "Twice".
        Emulator.waitFor("the second line highlighted", new Emulator.Check() {
            public boolean ok() throws Exception {
                return AppState.positionMs > 2600 && AppState.positionMs < 3900
                        && "Twice".equals(view.lyricWords[currentIndex(view)][0]);
            }
        }, 8000);
        Emulator.shot("target/lyrics-panel.png");
        // Item 1 of the MAIN menu is taken as the Lyric panel's menu; the two right soft keys
        // close it again.
        MenuItem lyricMenu = Menus.getMenu("MAIN").getItem(1);
        menu(new MenuItem[] {lyricMenu});
        Emulator.shot("target/lyrics-menu.png");
        Emulator.key(-7);
        Emulator.key(-7);
        // Entries 71 then 78 set left alignment, and entry 85 turns karaoke on.
        menu(new MenuItem[] {lyricMenu, Menus.presets[71], Menus.presets[78]});
        assertEquals(GraphicsPainter.LEFT, AppState.alignment);
        assertTrue(Menus.presets[78].isChecked());
        assertFalse(AppState.karaoke);
        menu(new MenuItem[] {lyricMenu, Menus.presets[85]});
        assertTrue(AppState.karaoke);
    }

    @Test
    public void b_offsetKeysMoveLyricAndOffsetIsSaved() throws Exception {
        LyricsScreen view = play("a_local");
        state(view, 5);
        // Two ups and one down leave one step up, a position of -500, so one step is 500 ms.
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-2);
        assertEquals(-500, view.player.getPosition());
        hint("-0.5" + Strings.items[121]);
        assertEquals(2000, view.player.getTimeOf(1));
        Emulator.key(Canvas.KEY_NUM6); // the next track (b_own): the track change saves the offset
        assertEquals("b_own.wav", app().getCurrentPlaylistItem().fields[1]);
        // The file gets an offset line right after the BOM, with the opposite sign of the
        // position, as LyricRulesTest shows; all other lines stay as they were.
        assertEquals("only the offset line is added", "\uFEFF[offset:500]\r\n" + LOCAL.substring(1), read("lyric/a_local.lrc"));
        Lyric again = new Lyric();
        again.open(Emulator.ROOT_URL + "lyric/a_local.lrc");
        assertEquals(-500, again.getPosition());
        assertEquals(4, again.getLineCount());
        // A second save replaces the offset line and adds no new one; -500 is restored afterwards
        // so h_ finds a_local as b_ left it.
        again.seek(250);
        again.saveOffset();
        assertEquals("and changed in place", "\uFEFF[offset:-250]\r\n" + LOCAL.substring(1), read("lyric/a_local.lrc"));
        again.seek(-500);
        again.saveOffset();
    }

    @Test
    public void c_clearKeySavesLyricIntoLyricFolder() throws Exception {
        LyricsScreen view = play("b_own");
        state(view, 5);
        assertFalse(new File(Emulator.root, "lyric/b_own.lrc").exists());
        // b_own's lyric comes from the file beside the track; the Clear key copies it into the
        // lyric folder.
        Emulator.key(-8);
        assertTrue(read("lyric/b_own.lrc").contains("[00:01.00]Beside the track"));
    }

    @Test
    public void d_promptTurnsAutoSearchOnAndSingleResultIsShownAndSaved() throws Exception {
        LyricsScreen view = play("c_one");
        // c_one has no local lyric, and with AUTO_SEARCH off the program asks first; the left soft
        // key turns it on and starts the search.
        state(view, -1);
        assertFalse(AppState.AUTO_SEARCH);
        Emulator.waitFor("the auto-search prompt", new Emulator.Check() {
            public boolean ok() {
                return app().getCurrentPanel().getOverlay() instanceof OptionDialog;
            }
        }, 5000);
        Emulator.key(-6);
        assertTrue(AppState.AUTO_SEARCH);
        state(view, 5);
        assertEquals("Only one", view.player.getLine(0));
        assertTrue(read("lyric/c_one.lrc").contains("[00:04.00]Second"));
    }

    @Test
    public void e_severalResultsOpenAChoiceList() throws Exception {
        // Two server files match d_twin, so a choice list opens; Bob is picked by name because the
        // order of the two is not fixed.
        LyricsScreen view = play("d_twin");
        Emulator.waitFor("the choice list", new Emulator.Check() {
            public boolean ok() {
                return Emulator.display().getCurrent() instanceof javax.microedition.lcdui.List;
            }
        }, 8000);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.display().getCurrent();
        assertEquals(2, list.size());
        int bob = list.getString(0).startsWith("Bob") ? 0 : 1;
        list.setSelectedIndex(bob, true);
        Emulator.command(Strings.items[1]);
        state(view, 5);
        assertEquals("Bob sings", view.player.getLine(0));
        assertTrue(read("lyric/d_twin.lrc").contains("Bob sings"));
    }

    @Test
    public void f_noResultSaysNotFound() throws Exception {
        LyricsScreen view = play("e_none");
        // '9' toggles AUTO_SEARCH; turning it on searches for e_none, which has no server file, so
        // the hint shows and nothing is saved.
        Emulator.key(Canvas.KEY_NUM9);
        assertFalse(AppState.AUTO_SEARCH);
        Emulator.key(Canvas.KEY_NUM9);
        assertTrue(AppState.AUTO_SEARCH);
        hint("\u0422\u0435\u043a\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
        state(view, -1);
        assertFalse(new File(Emulator.root, "lyric/e_none.lrc").exists());
    }

    @Test
    public void g_searchFormSearchesByTitleAndArtist() throws Exception {
        final LyricsScreen view = play("f_form");
        state(view, -1);
        menu(new MenuItem[] {Menus.presets[3], Menus.presets[27]}); // online: lyric search
        // Field 0 takes the title and field 1 the artist; the server holds a match only under
        // these words.
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Emulator.display().getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("Searched");
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("Someone");
        Emulator.command(Strings.items[1]);
        state(view, 5);
        assertEquals("Found by the form", view.player.getLine(0));
        assertTrue(read("lyric/f_form.lrc").contains("Found by the form"));
    }

    @Test
    public void h_badTimeTagsAndSilentServerShowTheirMessages() throws Exception {
        String url = AppState.serverUrl;
        // The port was free and is closed again, so the connection fails; g_bad's malformed file
        // makes the program search and show the hint given here.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        AppState.serverUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
        try {
            LyricsScreen view = play("g_bad");
            hint("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438");
            state(view, -1);
        } finally {
            // Restored in finally so later tests reach the server; a_local must still load
            // afterwards.
            AppState.serverUrl = url;
        }
        state(play("a_local"), 5);
    }

    /** A landscape switch builds new panels; the Lyric panel's menu stays whole and works. */
    @Test
    public void i_lyricMenuSurvivesALandscapeSwitch() throws Exception {
        panel("Lyric");
        // Entry 39 switches the skin (type 5, then back to 0); karaoke toggled in between shows
        // the menu still works on the new panels.
        Emulator.pick(Menus.presets[39]);
        assertEquals(5, AppState.skinType);
        boolean karaoke = AppState.karaoke;
        Emulator.pick(Menus.presets[85]);
        assertEquals(!karaoke, AppState.karaoke);
        Emulator.pick(Menus.presets[39]);
        assertEquals(0, AppState.skinType);
    }

    /** A file name with a dot in the middle: its type part, a space and a per cent sign, goes into the query encoded. */
    @Test
    public void j_fileTypeWithReservedCharactersIsSentEncoded() throws Exception {
        RecordItem track = new RecordItem();
        track.fields[0] = Emulator.ROOT_URL + "music/Live at home.100% live";
        track.fields[1] = "Live at home.100% live";
        // Runs the search thread's run() on the test thread, so the result is ready on return; a
        // status of 3 goes with the lyric that was found.
        LyricSearchThread search = new LyricSearchThread(track, false, false);
        search.busy = true;
        search.run();
        assertEquals(3, search.status);
        assertEquals("Found with its odd type", search.lyricWriter.getLine(0));
    }

    /** Opens the menu and picks each entry of path in turn, moving the focus down to it. */
    static void menu(MenuItem[] path) throws Exception {
        // The menu focus is private, so it is read by reflection; the left soft key opens the
        // menu, and each entry is reached by down keys (at most 20) and fired.
        java.lang.reflect.Field focus = PopupMenu.class.getDeclaredField("focus");
        focus.setAccessible(true);
        Emulator.key(-6);
        for (int p = 0; p < path.length; p++) {
            PopupMenu m = path[p].getParentMenu();
            for (int i = 0; i < 20 && m.getItem(focus.getInt(m)) != path[p]; i++)
                Emulator.key(-2);
            Emulator.key(-5);
        }
    }

    static int currentIndex(LyricsScreen view) throws Exception {
        // The row of the highlighted line, which LyricsScreen keeps private.
        java.lang.reflect.Field f = LyricsScreen.class.getDeclaredField("currentIndex");
        f.setAccessible(true);
        return f.getInt(view);
    }
}
