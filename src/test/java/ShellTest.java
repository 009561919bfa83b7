/*
 * Drives the app through a MicroEmulator session started once in start(), which scans and plays
 * one WAV track; each test then picks menu entries, presses keys or fires form commands and checks
 * the screen, the stored settings, the lines written to sms-sent.txt and the addresses passed to
 * platformRequest. The tests share static state: the panel reference, the captured url list and
 * the app's own static settings. Later tests therefore continue from the screens and settings the
 * earlier ones leave. dialog(), sent() and lastUrl() read that shared state for the assertions.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Issue 8: Options, About, SMS, web links and exit, reached from the menus of the Main panel.
 * One start with one scanned track; the tests run in name order and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    /**
     * Test home directory from Emulator.home; sent() and the exit test read the files the app
     * writes there.
     */
    static File home;
    /**
     * Panel current after start; the exit test replaces it with the List panel it switches to.
     */
    static RootScreen panel;
    /** Addresses the MIDlet handed to platformRequest (headless MicroEmulator reports each one). */
    static final Vector urls = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        home = Emulator.home("shell");
        Emulator.write("music/Song One.wav", Emulator.wav(60000));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String head = "following URL: ";
                if (text != null && text.indexOf(head) >= 0)
                    urls.addElement(text.substring(text.indexOf(head) + head.length()));
            }
        });
        Emulator.start();
        // Read once the emulator is up; dialog() and the waits below use this reference.
        panel = AppController.getInstance().getCurrentPanel();
        Emulator.key(-6); // scan: yes
        // The scan is done when the current list holds the one WAV and a result dialog is drawn
        // over the panel; the next -6 closes that dialog.
        Emulator.waitFor("the scan result", new Emulator.Check() {
            public boolean ok() {
                ListModel l = AppController.getInstance().getCurrentSong();
                return l != null && l.size() == 1 && panel.getOverlay() != null;
            }
        }, 10000);
        Emulator.key(-6);
        // Later tests toggle playback with key 3 and share the current track, so start waits until
        // playingState reaches 1.
        Emulator.key(Canvas.KEY_NUM5); // play
        Emulator.waitFor("playing", new Emulator.Check() {
            public boolean ok() {
                return AppState.playingState == 1;
            }
        }, 5000);
    }

    /**
     * Name of the dialog drawn over the panel, or null when none is open; tests compare it with
     * names such as ABOUT and EXIT, or with an address.
     */
    static String dialog() {
        return panel.getOverlay() == null ? null : panel.getOverlay().getName();
    }

    static Vector sent() throws Exception {
        Vector lines = new Vector();
        File f = new File(home, "sms-sent.txt");
        if (f.exists()) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(f));
            for (String s; (s = in.readLine()) != null;)
                lines.addElement(s);
            in.close();
        }
        return lines;
    }

    /**
     * Waits until exactly count addresses have been captured, then returns the newest; callers
     * pass the size before their action plus the number of requests they expect.
     */
    static String lastUrl(final int count) throws Exception {
        Emulator.waitFor("platformRequest", new Emulator.Check() {
            public boolean ok() {
                return urls.size() == count;
            }
        }, 3000);
        return (String) urls.lastElement();
    }

    @Test
    public void a_optionsTakeEffectAndAreStored() throws Exception {
        // presets[10] opens the options form; its items are addressed by position, so reordering
        // the form changes what these indexes reach.
        Emulator.pick(Menus.presets[10]);
        Form f = (Form) Emulator.display().getCurrent();
        assertTrue(f instanceof OptionsForm);
        ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true); // alarm on
        ((TextField) f.get(1)).setString("07:30");
        ((TextField) f.get(9)).setString("20"); // backlight off after 20 s
        ((ChoiceGroup) f.get(18)).setSelectedIndex(3, true); // play/pause on key 3
        // The command at Strings.items[1] stores the form and returns to the panel; the alarm icon
        // switches to frame 1 without a restart.
        Emulator.command(Strings.items[1]);
        assertSame(App.getInstance(), Emulator.display().getCurrent());
        assertEquals("the alarm icon shows at once", 1, ((Integer) Emulator.field(panel.findChild("AlarmIcon"), "frameIndex")).intValue());
        Emulator.pick(Menus.presets[10]);
        f = (Form) Emulator.display().getCurrent();
        assertEquals("07:30", ((TextField) f.get(1)).getString());
        ((TextField) f.get(1)).setString("7:3x");
        // Saving "7:3x" checks that an unparsable time leaves the stored 07:30 in place instead of
        // clearing it.
        Emulator.command(Strings.items[1]);
        // Used only as a Calendar instance, reused below to split the stored alarm time into hour
        // and minute.
        Calendar at = Calendar.getInstance();
        // With key 3 now mapped to play/pause, the first press pauses (playingState 0) and the
        // second resumes.
        Emulator.key(Canvas.KEY_NUM3);
        assertEquals("key 3 now pauses", 0, AppState.playingState);
        Emulator.key(Canvas.KEY_NUM3);
        assertEquals(1, AppState.playingState);

        // Overwriting the static settings and loading again proves the values come from storage:
        // keyMap[0] returns to 51, which is Canvas.KEY_NUM3, and lightTimeout to 20000 ms, the 20
        // seconds entered times 1000.
        AppState.alarmOn = false;
        AppState.keyMap[0] = 53;
        AppState.lightTimeout = 30000;
        new AppState().load(); // as the next start does
        assertTrue(AppState.alarmOn);
        at.setTime(new java.util.Date(AppState.alarmTime));
        // 07:30 gives 7 * 60 + 30 = 450 minutes after midnight.
        assertEquals("an unparsable time keeps the old one", 7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(51, AppState.keyMap[0]);
        assertEquals(20000, AppState.lightTimeout);
    }

    @Test
    public void b_aboutBoxThenAboutForm() throws Exception {
        // presets[47] shows the ABOUT dialog; its third button opens the AboutForm, and the
        // command at Strings.items[55] leaves it.
        Emulator.pick(Menus.presets[47]);
        assertEquals("ABOUT", dialog());
        Emulator.key(-7); // the third button
        assertTrue(Emulator.display().getCurrent() instanceof AboutForm);
        Emulator.command(Strings.items[55]);
        assertSame(App.getInstance(), Emulator.display().getCurrent());
        Emulator.key(-6);
        assertNull(dialog());
    }

    @Test
    public void c_smsFormSendsAndCancelGoesBack() throws Exception {
        // Counts are taken relative to n so the test does not depend on lines written before it.
        int n = sent().size();
        Emulator.pick(Menus.presets[40]);
        Form f = (Form) Emulator.display().getCurrent();
        assertTrue(f instanceof SmsForm);
        ((TextField) f.get(0)).setString("+15551234");
        ((TextField) f.get(1)).setString("hello there");
        // Strings.items[214] sends; the check right after the panel returns expects the line to be
        // written by then.
        Emulator.command(Strings.items[214]);
        Emulator.waitFor("the panel back", () -> Emulator.display().getCurrent() == App.getInstance(), 5000);
        assertEquals(n + 1, sent().size());
        assertEquals("sms://+15551234\thello there", sent().lastElement());

        // Reopened to check that the command at Strings.items[3] returns to the panel without
        // writing a line.
        Emulator.pick(Menus.presets[40]);
        ((TextField) ((Form) Emulator.display().getCurrent()).get(1)).setString("not sent");
        Emulator.command(Strings.items[3]);
        assertSame(App.getInstance(), Emulator.display().getCurrent());
        assertEquals(n + 1, sent().size());
    }

    @Test
    public void d_smsWithoutNumberSendsNothingAndSaysSo() throws Exception {
        int n = sent().size();
        Emulator.pick(Menus.presets[40]);
        final Form f = (Form) Emulator.display().getCurrent();
        ((TextField) f.get(1)).setString("to nobody");
        // With the number field left empty the send fails: an Alert replaces the form and no line
        // is written.
        Emulator.command(Strings.items[214]);
        Emulator.waitFor("the failure shown", () -> Emulator.display().getCurrent() instanceof Alert, 5000);
        assertEquals(n, sent().size());
        // Dismissal goes through the display's commandAction with Alert.DISMISS_COMMAND; the same
        // form object must come back with its text.
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.display().getCurrent());
        Emulator.waitFor("the form back, text kept", () -> Emulator.display().getCurrent() == f, 5000);
        assertEquals("to nobody", ((TextField) f.get(1)).getString());
        Emulator.command(Strings.items[3]);
        assertSame(App.getInstance(), Emulator.display().getCurrent());
    }

    /** The send may wait (here on the stand-in's lock, as on the phone's permission prompt): the event thread does not. */
    @Test
    public void d_smsIsSentOffTheEventThread() throws Exception {
        // NAME_ASCENDING runs this before d_smsWithoutNumber..., since 'I' sorts before 'W'.
        int n = sent().size();
        Emulator.pick(Menus.presets[40]);
        ((TextField) ((Form) Emulator.display().getCurrent()).get(0)).setString("+15550000");
        // One-element array so the lambda can set a flag that this thread reads.
        final boolean[] free = {false};
        // While this thread holds the lock on the SMS Connection class, the send blocks; the block
        // is left only after the event thread has run the second callSerially, so that wait shows
        // the send is not holding the event thread. Leaving the block releases the lock and lets
        // the send finish.
        synchronized (org.microemu.cldc.sms.Connection.class) {
            // Issued from the event thread, as a user's command would be; any exception it throws
            // is dropped.
            App.getInstance().callSerially(() -> {
                try {
                    Emulator.command(Strings.items[214]);
                } catch (Exception e) {
                }
            });
            App.getInstance().callSerially(() -> free[0] = true);
            Emulator.waitFor("the event thread free while the send waits", () -> free[0], 5000);
        }
        Emulator.waitFor("the send", () -> sent().size() == n + 1, 5000);
        Emulator.waitFor("the panel back", () -> Emulator.display().getCurrent() == App.getInstance(), 5000);
    }

    @Test
    public void e_shareSendsCurrentTrack() throws Exception {
        int n = sent().size();
        // Read before the share to build the expected line; the value taken from fields[3] is
        // replaced by a single space when null or empty.
        String artist = AppController.getInstance().getCurrentSong().getCurrentItem().fields[3];
        Emulator.pick(Menus.presets[32]); // online sub-menu, item 5
        // With no artist the expected tail is the name, a space, the substituted space and " Song
        // One", three spaces before the title from "Song One.wav".
        Emulator.waitFor("the send", () -> sent().size() == n + 1, 5000);
        // the program's name (hidden), the artist (" " when unknown), then the title from the file name
        assertEquals("sms://10000000\t" + TextWrapper.decode(TTPod.keyBytesF) + ' '
                + (artist == null || artist.length() == 0 ? " " : artist) + " Song One", sent().lastElement());
    }

    @Test
    public void f_webLinksOfferOnceThenOpenServerAddresses() throws Exception {
        int n = urls.size();
        // serverUrl plus the search path with the track title, its space encoded as %20.
        String search = AppState.serverUrl + "song/search?key=Song%20One&type=web";
        Emulator.pick(Menus.presets[29]); // items 2, 3, 4
        // The first web link shows an offer dialog named by the address, and no request is made
        // until it is answered.
        assertEquals("the offer comes first", search, dialog());
        assertEquals(n, urls.size());
        // Declining opens the address itself with buildStatsQuery() appended.
        Emulator.key(-7); // no: open the address itself
        assertEquals(search + TTPod.buildStatsQuery(), lastUrl(n + 1));
        // presets[30] and presets[31] open serverUrl with the same query, and the offer does not
        // appear again.
        Emulator.pick(Menus.presets[30]);
        assertNull("the offer is shown once", dialog());
        assertEquals(AppState.serverUrl + TTPod.buildStatsQuery(), lastUrl(n + 2));
        Emulator.pick(Menus.presets[31]);
        assertEquals(AppState.serverUrl + TTPod.buildStatsQuery(), lastUrl(n + 3));
    }

    @Test
    public void z_exitAsksThenSavesEverything() throws Exception {
        // Exit from the panel asks first; declining closes the dialog and the app instance stays.
        Emulator.key(-7); // right soft key of the panel
        assertEquals("EXIT", dialog());
        Emulator.key(-7); // no
        assertNull(dialog());
        assertNotNull(TTPod.getInstance());

        // Identifier the exit must write to data/userid.dat.
        AppState.UUID = TTPod.imei = "u-42"; // as a lyric server reply sets them
        File db = new File(Emulator.root, "data/TTPod.db"), history = new File(Emulator.root, "data/History.db");
        // Deleted so that their presence at the end shows the exit wrote them.
        db.delete();
        history.delete();
        // -4 leads to the List panel, so the stored panel index is expected to be 1.
        Emulator.key(-4);
        panel = AppController.getInstance().getCurrentPanel();
        assertEquals("List", panel.getName());
        Emulator.pick(Menus.presets[8]);
        assertEquals("EXIT", dialog());
        // Taken before the yes so the alarm time can be bounded to the following 24 hours.
        final long before = System.currentTimeMillis();
        Emulator.key(-6); // yes
        final File push = new File(home, "push-alarms.txt");
        // The exit is taken as done once push-alarms.txt exists.
        Emulator.waitFor("exit", new Emulator.Check() {
            public boolean ok() {
                return push.exists();
            }
        }, 5000);

        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(push));
        // First line: the app name and the alarm time in milliseconds, separated by a tab.
        String[] alarm = in.readLine().split("\t");
        in.close();
        assertEquals("TTPod", alarm[0]);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(Long.parseLong(alarm[1]));
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        // The alarm falls after the exit and at most 86400000 ms (24 * 60 * 60 * 1000) later, so
        // it is 07:30 of today or of tomorrow.
        assertTrue(at.getTimeInMillis() > before && at.getTimeInMillis() <= before + 86400000L);

        // readUTF reads a two-byte length followed by modified UTF-8, the layout DataInputStream
        // expects.
        DataInputStream id = new DataInputStream(new FileInputStream(new File(Emulator.root, "data/userid.dat")));
        assertEquals("u-42", id.readUTF());
        id.close();

        // Same reset-and-load check as in a_: the list name, list index 1 and panel index 1 must
        // come back from storage.
        String list = AppState.lastListName;
        assertNotNull(list);
        AppState.lastListName = null;
        AppState.lastListIndex = 0;
        AppState.panelIndex = 0;
        new AppState().load();
        assertEquals(list, AppState.lastListName);
        assertEquals(1, AppState.lastListIndex);
        assertEquals("the shown panel is stored", 1, AppState.panelIndex);
        assertTrue(db.exists() && history.exists());
    }
}
