/*
 * Runs a fixed sequence of library tests against one emulator start, in name order, because each
 * test builds on the files, lists and playback that the one before left behind. The sequence
 * covers a first-run scan of a seeded music folder, a cancelled scan and then a full menu scan,
 * and a browser scan of marked folders. It then drives the List panel (paging, search and play),
 * the saved history, a track whose file is gone, a load from a search result, tags read again at
 * play time, and the list-file format. Static AppState fields are set before an action and polled
 * as its end signal.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: library scans, the List panel and its lists, history, tags, list files (covers and renames: CoverTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

    /**
     * The controller the emulator created; tests read program state straight from it rather than
     * from the screen.
     */
    static AppController app() {
        return AppController.getInstance();
    }

    /**
     * The list widget of the List panel, found by its child name; tests call it only while the
     * List panel is current.
     */
    static ListBoxWidget listView() {
        return (ListBoxWidget) app().getCurrentPanel().findChild("PlayList");
    }

    /**
     * The dialog that the scan prompt and scan result use; tests compare it with the panel's
     * overlay to tell when it is shown.
     */
    static OptionDialog dialog() {
        return AppController.getAboutBox(app());
    }

    /**
     * The library file the scan writes; a_ reopens it with a new ListModel, so a match proves the
     * data reached the file and not only memory.
     */
    static final String DB = Emulator.ROOT_URL + "data/TTPod.db";

    @BeforeClass
    public static void start() throws Exception {
        // home wipes target/test-home/library first, so every run starts with no library and the
        // first-run prompt appears.
        Emulator.home("library");
        // The seed: one tagged MP3, two WAVs in nested folders and a text file the scan must skip,
        // which makes 3 tracks among 4 files in 4 folders (c/, music/, sub/, deep/).
        Emulator.write("music/one.mp3", Emulator.mp3("First Song", "Artist A", "Album A", "Rock", null));
        Emulator.write("music/sub/two.wav", Emulator.wav(30000));
        Emulator.write("music/sub/deep/three.wav", Emulator.wav(30000));
        Emulator.write("music/notes.txt", new byte[] {1});
        // Must be set before start so that '3' (key code 51) opens the history on the Main panel,
        // as e_ needs.
        AppState.keyMap[19] = 51;  // the history key is unbound by default: '3' on the Main panel
        Emulator.start();
    }

    /** First run: the prompt, the progress counts, the library filled and saved in TTPod.db. */
    @Test
    public void a_firstRunScanFillsAndSavesTheLibrary() throws Exception {
        Emulator.waitFor("the first-run scan prompt", () -> app().getCurrentPanel().getOverlay() == dialog(), 5000);
        assertEquals("SCANCONFIRM", dialog().getName());
        Emulator.key(-6);
        // listSize holds the number of tracks found once a scan ends, so it doubles as the end
        // signal.
        Emulator.waitFor("the scan to end", () -> AppState.listSize == 3, 10000);
        assertEquals("folders c/, music/, sub/, deep/; files: 3 of 4", "Папок:4 Найдено:3",
                dialog().getLines()[0] + " " + dialog().getLines()[1]);
        // fields[3] holds the artist that the scan took from the TPE1 frame.
        ListModel saved = new ListModel(DB);
        assertEquals(3, saved.size());
        assertEquals("Artist A", saved.getByKey(Emulator.ROOT_URL + "music/one.mp3").fields[3]);
        // The left soft key closes the result dialog, so no overlay remains.
        Emulator.key(-6);
        assertNull(app().getCurrentPanel().getOverlay());
    }

    /** Menu entry 9: a cancel stops the scan early; a full scan then finds the three tracks again. */
    @Test
    public void b_menuScanCanBeCancelled() throws Exception {
        // The 1000 extra files make the scan long enough to cancel; with the 3 tracks a full scan
        // would reach 1003, so any count below 1000 proves it stopped early.
        for (int d = 0; d < 20; d++)
            for (int f = 0; f < 50; f++)
                Emulator.write("big/" + d + "/" + f + ".wav", Emulator.wav(10));
        // Reset to -1 so that waiting for a value of 0 or more catches only the end of this scan.
        AppState.listSize = -1;
        Emulator.pick(Menus.presets[9]);
        assertEquals("SCANCONFIRM", dialog().getName());
        // Press and release with no idle, so the right soft key (-7) lands while the scan is still
        // running.
        Emulator.display().keyPressed(-6);
        Emulator.display().keyReleased(-6);
        Emulator.key(-7);
        Emulator.waitFor("the cancelled scan to end", () -> AppState.listSize >= 0, 10000);
        assertTrue("stopped early: " + AppState.listSize, AppState.listSize < 1000);
        assertNull(app().getCurrentPanel().getOverlay());
        // Removing big/ and rewriting one.mp3 with another album makes the full scan prove it
        // drops gone files (3 left) and reads tags again (fields[4] is the album).
        Emulator.delete(new File(Emulator.root, "big"));
        Emulator.write("music/one.mp3", Emulator.mp3("First Song", "Artist A", "Album C", "Rock", null));
        AppState.listSize = -1;
        Emulator.pick(Menus.presets[9]);
        Emulator.key(-6);
        Emulator.waitFor("the scan to end", () -> AppState.listSize >= 0, 10000);
        assertEquals(3, app().getTtpodDb().size());
        assertEquals("the full scan reads the tags anew", "Album C",
                app().getTtpodDb().getByKey(Emulator.ROOT_URL + "music/one.mp3").fields[4]);
        Emulator.key(-6);
    }

    /** Selects the row of a List (the lcdui screen shown) whose text is name, and fires on it. */
    static void open(String name) throws Exception {
        // Waits for the row because the browser may fill the List after it is shown, then moves
        // down to it and fires (-5).
        final javax.microedition.lcdui.List form = (javax.microedition.lcdui.List) Emulator.display().getCurrent();
        Emulator.waitFor("row " + name, () -> rowOf(form, name) >= 0, 5000);
        down(form, rowOf(form, name));
        Emulator.key(-5);
    }

    /**
     * Moves only downward, so the row must be at or below the selection; each key waits for the
     * selection to change, so presses never outrun the screen.
     */
    static void down(javax.microedition.lcdui.List form, int row) throws Exception {
        while (form.getSelectedIndex() < row) {
            final int at = form.getSelectedIndex();
            Emulator.key(-2);
            Emulator.waitFor("the selection moves", () -> form.getSelectedIndex() != at, 2000);
        }
    }

    /**
     * Exact text match; -1 when no row has that text.
     */
    static int rowOf(javax.microedition.lcdui.List form, String name) {
        for (int i = 0; i < form.size(); i++)
            if (form.getString(i).equals(name))
                return i;
        return -1;
    }

    /** Menu entry 5: the file browser scans the marked folders into the library without clearing it. */
    @Test
    public void c_fileBrowserScansTheMarkedFoldersAddingOnlyNewFiles() throws Exception {
        // A new folder holding one new track; the three tracks already known must not be counted
        // again.
        Emulator.write("music/new/four.wav", Emulator.wav(30000));
        Emulator.pick(Menus.presets[42]);
        open("music/");
        javax.microedition.lcdui.List form = (javax.microedition.lcdui.List) Emulator.display().getCurrent();
        Emulator.waitFor("music/ listed", () -> rowOf(form, "new/") >= 0, 5000);
        int sub = rowOf(form, "sub/"), added = rowOf(form, "new/");
        // The nearer of the two rows is marked first because down() cannot move up; the "*"
        // command toggles the mark on the selected row.
        down(form, Math.min(sub, added));
        Emulator.command("*");
        down(form, Math.max(sub, added));
        Emulator.command("*");
        AppState.listSize = -1;
        Emulator.command(Strings.items[15]);
        Emulator.waitFor("the scan to end", () -> AppState.listSize >= 0, 10000);
        // Three folders are scanned (sub/, deep/, new/) and only four.wav is new, so the library
        // grows from 3 to 4.
        assertEquals("sub/, deep/, new/; the tracks already there are left alone", "Папок:3 Найдено:1",
                dialog().getLines()[0] + " " + dialog().getLines()[1]);
        assertEquals(4, app().getTtpodDb().size());
        assertNotNull(app().getTtpodDb().getByKey(Emulator.ROOT_URL + "music/new/four.wav"));
        Emulator.key(-6);
    }

    /**
     * Matches the end of the label because labels carry prefixes, such as the "> " mark of the
     * playing track or an artist before the title.
     */
    static int rowOf(String label) {
        ListBoxWidget list = listView();
        for (int r = 0; r < list.getCount(); r++)
            if (list.getItemAt(r).getLabel().endsWith(label))
                return r;
        return -1;
    }

    /**
     * Moves up or down by skin arrows, so it works on a turned skin, and waits for each step
     * before the next.
     */
    static void select(int row) throws Exception {
        while (listView().getSelectedIndex() != row) {
            final int at = listView().getSelectedIndex();
            Emulator.arrow(at < row ? -2 : -1);
            Emulator.waitFor("the selection moves", () -> listView().getSelectedIndex() != at, 2000);
        }
    }

    /** Key 10 ('2'): down, page down '9', page up '3', ".." to the lists, the library, '#' search, fire, the mark. */
    @Test
    public void d_listPanelMovesPagesSearchesAndPlays() throws Exception {
        // Key 50 ('2') shows the List panel; its 5 rows are the ".." row and the four tracks.
        Emulator.key(50);
        assertEquals("List", app().getCurrentPanel().getName());
        ListBoxWidget list = listView();
        assertEquals("playlist:///", list.getPath());
        assertEquals(5, list.getCount());
        int row = list.getSelectedIndex();
        Emulator.arrow(-2);
        assertEquals(row + 1, list.getSelectedIndex());
        // '9' pages down to the last row (4) and '3' pages back up to row 0.
        Emulator.key(57);
        assertEquals(4, list.getSelectedIndex());
        Emulator.key(51);
        assertEquals(0, list.getSelectedIndex());
        // Fire on the ".." row leaves the play list for the choice of lists (empty path, 4
        // entries); row 1 there is the library.
        Emulator.arrow(-5);
        assertEquals("the lists to choose from", "", list.getPath());
        assertEquals(4, list.getCount());
        select(1);
        Emulator.arrow(-5);
        assertEquals("library:///", list.getPath());
        assertEquals(5, list.getCount());
        // '#' opens a TextBox for the query, and Strings.items[1] is its confirm command; the
        // lower-case "artist a" still finds "Artist A", giving the ".." row plus one match.
        Emulator.key(35);
        ((javax.microedition.lcdui.TextBox) Emulator.display().getCurrent()).setString("artist a");
        Emulator.command(Strings.items[1]);
        assertEquals(2, listView().getCount());
        assertEquals("Artist A - First Song", listView().getItemAt(1).getLabel());
        Emulator.key(35);
        ((javax.microedition.lcdui.TextBox) Emulator.display().getCurrent()).setString("two");
        Emulator.command(Strings.items[1]);
        play("two.wav");
        assertSame("a found track plays within the list it was found in", app().getTtpodDb(), app().getCurrentSong());
        assertEquals("and is marked in the result", "> two.wav", listView().getItemAt(1).getLabel());
        // An empty query restores all 5 rows, and the playing track keeps its mark.
        Emulator.key(35);
        ((javax.microedition.lcdui.TextBox) Emulator.display().getCurrent()).setString("");
        Emulator.command(Strings.items[1]);
        assertEquals(5, listView().getCount());
        assertEquals("> two.wav", listView().getItemAt(rowOf("two.wav")).getLabel());
    }

    static void play(String label) throws Exception {
        play(label, label);
    }

    /**
     * label is the row text and file the file-name ending; the two differ when tags give the row a
     * title (g_). The wait holds until the player reports STARTED.
     */
    static void play(String label, String file) throws Exception {
        select(rowOf(label));
        Emulator.arrow(-5);
        Emulator.waitFor(label + " plays", () -> app().getCurrentPlaylistItem() != null
                && app().getCurrentPlaylistItem().fields[0].endsWith(file)
                && app().getPlayerState() == javax.microedition.media.Player.STARTED, 5000);
    }

    /** Key 19 shows the history, newest first; it is saved for the next start. */
    @Test
    public void e_historyKeepsTheLastPlayedAndIsSaved() throws Exception {
        // After two.wav from d_, three.wav is played, so the history holds two entries; '1' then
        // shows the Main panel and '3' opens the history.
        play("three.wav");
        Emulator.key(49);
        Emulator.key(51);
        assertEquals("recomment:///", listView().getPath());
        // The ".." row plus two entries; row 1, the newest, is three.wav.
        assertEquals(3, listView().getCount());
        assertTrue(listView().getItemAt(1).getLabel().endsWith("three.wav"));
        // Releasing the databases writes History.db, which is then read anew; index 0 is the
        // newest.
        app().releaseDatabases();
        ListModel saved = new ListModel(Emulator.ROOT_URL + "data/History.db");
        assertEquals(2, saved.size());
        assertEquals("three.wav", saved.getItem(0).fields[1]);
        assertEquals("two.wav", saved.getItem(1).fields[1]);
    }

    /** The open of a track whose file was deleted fails, and the next track is played instead. */
    @Test
    public void f_entryWithDeletedFileIsSkipped() throws Exception {
        Emulator.key(50);
        // Deleting the file makes the open fail, so the wait passes only once the track after it,
        // four.wav, is playing.
        new File(Emulator.root, "music/sub/two.wav").delete();
        select(rowOf("two.wav"));
        Emulator.arrow(-5);
        Emulator.waitFor("the next track plays", () -> app().getCurrentPlaylistItem().fields[0].endsWith("four.wav")
                && app().getPlayerState() == javax.microedition.media.Player.STARTED, 5000);
    }

    /** Clear in a search result: check mode, fire checks rows, Clear loads them; the row of a gone file stays with its record. */
    @Test
    public void f_searchResultLoadKeepsRowsWithTheirRecords() throws Exception {
        final ListBoxWidget list = listView();
        // ".wav" matches the three WAV tracks, which with ".." makes 4 rows; the Clear key (-8)
        // enters check mode, and fire checks a row.
        Emulator.key(35);
        ((javax.microedition.lcdui.TextBox) Emulator.display().getCurrent()).setString(".wav");
        Emulator.command(Strings.items[1]);
        assertEquals(4, list.getCount());
        Emulator.key(-8);
        select(rowOf("two.wav")); // its file was deleted (f_entry...)
        Emulator.arrow(-5);
        select(rowOf("three.wav"));
        Emulator.arrow(-5);
        // A second Clear loads the checked rows, and the wait ends when the list's dialog is gone.
        Emulator.key(-8);
        Emulator.waitFor("the load", () -> ListBoxWidget.getDialog(list) == null, 5000);
        assertEquals(3, list.getCount());
        // Row r shows item r-1 because of the ".." row; the match proves each row stays with its
        // own record, including two.wav whose file is gone.
        for (int r = 1; r < list.getCount(); r++)
            assertTrue(list.getItemAt(r).getLabel().endsWith(ListBoxWidget.getModel(list).getItem(r - 1).fields[1]));
        select(rowOf("two.wav"));
        Emulator.arrow(-5); // unchecked: Clear with none checked leaves check mode
        Emulator.key(-8);
        Emulator.key(35);
        ((javax.microedition.lcdui.TextBox) Emulator.display().getCurrent()).setString("");
        Emulator.command(Strings.items[1]);
    }

    /** Tags are read again from the file when it is played (reading tags is on by default). */
    @Test
    public void g_tagsOfThePlayedFileShowOnTheMainPanel() throws Exception {
        // The library still holds the old tags, so the row label stays "First Song" while playing
        // must show the tags now in the file.
        Emulator.write("music/one.mp3", Emulator.mp3("New Title", "Artist B", "Album B", "Jazz", null));
        play("First Song", "one.mp3");
        Emulator.key(49);
        RootScreen main = app().getCurrentPanel();
        assertEquals("New Title", ((TextWidget) main.findChild("Title")).getText());
        assertEquals("Artist B", ((TextWidget) main.findChild("Artist")).getText());
        assertEquals("Album B", ((TextWidget) main.findChild("Album")).getText());
        assertEquals("Jazz", ((TextWidget) main.findChild("Genre")).getText());
    }

    /** The list file: comments and URL-only lines are read; every field comes back; a TAB in a value is a space. */
    @Test
    public void h_listFileKeepsEveryFieldAndReadsShortLines() throws Exception {
        String url = Emulator.ROOT_URL + "data/test.lst";
        // Line one is a comment, line two a URL only, and line three tab-separated fields ending
        // with duration, bit rate, sample rate, checked flag and index.
        Emulator.write("data/test.lst", ("# a comment\r\n" + Emulator.ROOT_URL + "music/x.wav\r\n"
                + Emulator.ROOT_URL + "music/y.mp3\ty.mp3\tTi\tAr\t\t\t\t\t\tUSER\t61\t128\t44100\t1\t7\r\n").getBytes("UTF-8"));
        ListModel list = new ListModel(url);
        assertEquals(2, list.size());
        assertEquals("x.wav", list.getItem(0).fields[1]);
        // A URL-only line takes its name from the last part of the URL and gets a bit rate of -2.
        assertEquals(-2, list.getItem(0).bitRate);
        // A TAB inside a value would split the field on reload, so it is saved as a space.
        list.getItem(1).fields[4] = "Al\tbum";
        list.setModified(true);
        LyricsSaver.saveList(list);
        RecordItem y = new ListModel(url).getByKey(Emulator.ROOT_URL + "music/y.mp3");
        // The empty field 5 comes back as null; "1" in the checked column reads back as true.
        assertEquals("Ti|Ar|Al bum|null|USER", y.fields[2] + "|" + y.fields[3] + "|" + y.fields[4] + "|" + y.fields[5] + "|" + y.fields[9]);
        assertEquals("61 128 44100 true 7", y.duration + " " + y.bitRate + " " + y.sampleRate + " " + y.checked + " " + y.index);
    }
}
