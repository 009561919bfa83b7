/*
 * Runs the whole app on the emulator with one 20-second WAV and checks the skinned panels:
 * switching between them, the main panel's widgets, taps, dialogs, the help and clock screens,
 * events sent across threads, the landscape skin and slide transitions. The class setup writes the
 * track, sets the AMMS and media-capability properties before the start, accepts the first-run
 * scan and waits for its progress dialog to finish, so every test starts with a one-track list.
 * The tests share that single app and the static AppState, and they run in name order. Most tests
 * begin with toMain(), and the rule saves a screenshot named after any test that fails.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;

/**
 * Issue 3: the skinned panels, their widgets, dialogs, help and clock screens and the
 * portrait/landscape toggle, driven by keys and taps from the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelsTest {

    /**
     * On failure this stores a screenshot under target/ named after the test. An error while
     * taking the shot is dropped, so the test's own failure is the one reported.
     */
    @Rule
    public TestWatcher shotOnFailure = new TestWatcher() {
        protected void failed(Throwable e, Description d) {
            try {
                Emulator.shot("target/panels-failed-" + d.getMethodName() + ".png");
            } catch (Exception x) {
            }
        }
    };

    /**
     * Set once in start() to the controller singleton. The tests read playback state and call
     * controller methods through it.
     */
    static AppController app;

    /** Starts with one track under c/ and answers the first-run scan prompt with OK. */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.home("panels");
        // The length of 20000 passed here is what the later checks of the Duration text 00:20 and
        // a gauge maximum of 20 rely on.
        Emulator.write("music/one.wav", Emulator.wav(20000));
        // These properties are set before Emulator.start(), so they are in place when the app
        // starts.
        System.setProperty("microedition.amms.version", "1.0");
        System.setProperty("supports.mediacapabilities", "music");
        Emulator.start();
        app = AppController.getInstance();
        // The prompt is an overlay on the current panel. Waiting for it keeps keys from being
        // pressed before the app has shown it.
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return panel().getOverlay() != null;
            }
        }, 5000);
        // Accepts the prompt, which starts the scan.
        Emulator.key(-5);
        // the scan shows its progress dialog until the scan ends, then the list is loaded
        assertEquals("SCAN", ((OptionDialog) panel().getOverlay()).getName());
        final OptionDialog progress = (OptionDialog) panel().getOverlay();
        // The test treats the dialog label changing to Strings.items[110] as the end of the scan.
        Emulator.waitFor("the scan to end", new Emulator.Check() {
            public boolean ok() {
                return Strings.items[110].equals(progress.getLabel());
            }
        }, 10000);
        Emulator.shot("target/panels-scan.png");
        // Closing the finished dialog must leave no overlay and a list holding only the single
        // written track.
        Emulator.key(-5);
        assertNull(panel().getOverlay());
        assertEquals(1, app.getCurrentSong().size());
    }

    static RootScreen panel() {
        return AppController.getInstance().getCurrentPanel();
    }

    /**
     * Looks up a child of the shown panel by its skin id. Callers cast the result to the widget
     * type they expect.
     */
    static Object widget(String id) {
        return panel().findChild(id);
    }

    static String text(String id) {
        return ((TextWidget) widget(id)).getText();
    }

    /**
     * Tests call this first so that they start from a known panel whatever the previous test left
     * shown.
     */
    static void toMain() throws Exception {
        Emulator.key(Canvas.KEY_NUM1);
        assertEquals("Main", panel().getName());
    }

    @Test
    public void panelsSwitchWithArrowsPanelKeysAndMenu() throws Exception {
        toMain();
        // Each key -4 press moves to the next panel in the order Main, List, Lyric, Equalizer, and
        // key -3 moves back one panel.
        Emulator.key(-4);
        assertEquals("List", panel().getName());
        Emulator.shot("target/panels-list.png");
        Emulator.key(-4);
        assertEquals("Lyric", panel().getName());
        Emulator.key(-4);
        assertEquals("Equalizer", panel().getName());
        Emulator.shot("target/panels-equalizer.png");
        Emulator.key(-3);
        assertEquals("Lyric", panel().getName());
        Emulator.shot("target/panels-lyric.png");
        Emulator.key(Canvas.KEY_NUM1);
        assertEquals("Main", panel().getName());
        // KEY_NUM8 jumps straight to Lyric, and the menu entry presets[12] goes to List.
        // AppState.panelIndex follows the shown panel and is 1 for List.
        Emulator.key(Canvas.KEY_NUM8);
        assertEquals("Lyric", panel().getName());
        Emulator.pick(Menus.presets[12]);
        assertEquals("List", panel().getName());
        assertEquals("the shown panel is the one stored", 1, AppState.panelIndex);
        toMain();
    }

    @Test
    public void mainWidgetsShowPlaybackVolumeClockAndIcons() throws Exception {
        toMain();
        // the OK that closed the scan dialog may have started the track already
        if (app.getPlayerState() != javax.microedition.media.Player.STARTED)
            Emulator.key(-5);
        // The gauge counts whole seconds against a maximum of 20, so progress 2 means at least two
        // seconds have played.
        Emulator.waitFor("two seconds played", new Emulator.Check() {
            public boolean ok() {
                return ((SlideWidget) widget("Guage")).getProgress() >= 2;
            }
        }, 6000);
        assertEquals("one", text("Title").substring(0, 3));
        assertEquals("00:20", text("Duration"));
        assertEquals(20, ((SlideWidget) widget("Guage")).getMaxProgress());
        // Lapse is in mm:ss form, so a string comparison orders it the same way as the time.
        assertTrue(text("Lapse"), text("Lapse").compareTo("00:02") >= 0);
        String clock = text("Clock");
        Calendar now = Calendar.getInstance();
        // Converts the shown HH:MM clock to minutes since midnight.
        int shown = Integer.parseInt(clock.substring(0, clock.indexOf(':'))) * 60 + Integer.parseInt(clock.substring(clock.indexOf(':') + 1));
        // Allows the clock to lag by at most one minute, and the +1440 with % 1440 handles a wrap
        // at midnight. For example, a shown 23:59 (1439) at 00:00 gives (0 - 1439 + 1440) % 1440 =
        // 1, which passes.
        assertTrue(clock, (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - shown + 1440) % 1440 <= 1);
        int volume = AppState.volume;
        // Key -1 raises the Volume bar by AppState.volumeStep above the stored volume.
        Emulator.key(-1);
        assertEquals(volume + AppState.volumeStep, ((SlideWidget) widget("Volume")).getProgress());
        int mode = AppState.playMode;
        // KEY_NUM7 steps the play mode, and the PlayIcon frame follows it modulo 4, so mode 3
        // wraps to frame 0.
        Emulator.key(Canvas.KEY_NUM7);
        assertEquals((mode + 1) % 4, ((Integer) Emulator.field(widget("PlayIcon"), "frameIndex")).intValue());
        final AnimationWidget busy = (AnimationWidget) widget("NetAnimation");
        assertFalse("hidden until busy", busy.isVisible());
        // The call with true makes the busy widget visible. frameIndex is then read and compared
        // again to see the animation advance within 2 s.
        app.setNetAnimation(true, true);
        assertTrue(busy.isVisible());
        final Object frame = Emulator.field(busy, "frameIndex");
        Emulator.waitFor("the busy animation to turn", new Emulator.Check() {
            public boolean ok() throws Exception {
                return !frame.equals(Emulator.field(busy, "frameIndex"));
            }
        }, 2000);
        Emulator.shot("target/panels-main.png");
        app.setNetAnimation(false, true);
        assertFalse(busy.isVisible());
        // Fire toggles playback, as at the start of this test.
        Emulator.key(-5);
    }

    @Test
    public void analyzerTogglesFromItsMenuEntryAndByTap() throws Exception {
        toMain();
        // The analyzer's state is read first and each toggle is checked against it, so the test
        // holds whichever way it starts. AppState.analyzerOff and the menu check mark are kept
        // opposite to isActive().
        AnalyzerWidget analyzer = (AnalyzerWidget) widget("Analyzer");
        boolean on = analyzer.isActive();
        Emulator.pick(Menus.presets[98]);
        assertEquals(!on, analyzer.isActive());
        assertEquals(on, AppState.analyzerOff);
        // A tap 5 px inside the analyzer's top-left corner toggles it back.
        Emulator.tap(analyzer.getX() + 5, analyzer.getY() + 5);
        assertEquals(on, analyzer.isActive());
        assertEquals(on, !Menus.presets[98].isChecked());
    }

    @Test
    public void tapsOnButtonIconAndBarReachTheController() throws Exception {
        toMain();
        // A tap inside PlayIcon steps AppState.playMode the same way KEY_NUM7 does.
        Component icon = (Component) widget("PlayIcon");
        int mode = AppState.playMode;
        Emulator.tap(icon.getX() + 3, icon.getY() + 3);
        assertEquals((mode + 1) % 4, AppState.playMode);
        SlideWidget bar = (SlideWidget) widget("Volume");
        // A tap a quarter of the way along the bar should set the volume near a quarter of its
        // range. The open window from 15 to 35 allows for the bar's own edges.
        Emulator.tap(bar.getX() + bar.getWidth() / 4, bar.getY() + bar.getHeight() / 2);
        assertTrue("volume " + AppState.volume, AppState.volume > 15 && AppState.volume < 35);
        final Component play = (Component) widget("PlayPauseButton");
        final boolean playing = app.getPlayerState() == javax.microedition.media.Player.STARTED;
        // Two taps on the button must each flip the player between STARTED and not started, ending
        // where it began.
        Emulator.tap(play.getX() + 3, play.getY() + 3);
        assertEquals("the tap toggles play/pause", !playing, app.getPlayerState() == javax.microedition.media.Player.STARTED);
        Emulator.tap(play.getX() + 3, play.getY() + 3);
        assertEquals(playing, app.getPlayerState() == javax.microedition.media.Player.STARTED);
    }

    @Test
    public void aboutBoxShowsAndHintsTimeOut() throws Exception {
        toMain();
        // presets[47] opens the ABOUT dialog as an overlay. Key -7 leaves it for the AboutForm
        // displayable, and the Strings.items[55] command comes back from that form.
        Emulator.pick(Menus.presets[47]);
        assertEquals("ABOUT", ((OptionDialog) panel().getOverlay()).getName());
        Emulator.shot("target/panels-about.png");
        Emulator.key(-7);
        assertTrue("more goes to the about form", App.getDisplay().getCurrent() instanceof AboutForm);
        Emulator.command(Strings.items[55]);
        Emulator.pick(Menus.presets[47]);
        // Fire closes the reopened dialog.
        Emulator.key(-5);
        assertNull(panel().getOverlay());
        // "more" plus right button: fire has no button to press
        OptionDialog more = new OptionDialog("t", "x", null, 5);
        panel().showPopup(more, false);
        Emulator.key(-5);
        assertSame(more, panel().getOverlay());
        assertEquals(0, more.getResult());
        Emulator.key(-7);
        assertEquals(2, more.getResult());
        assertNull(panel().getOverlay());
        // The hint shows at once, and the app hides it again within 3 s without any key being
        // pressed.
        app.showHint("hint");
        final Component hint = (Component) widget("Hint");
        assertTrue(hint.isVisible());
        Emulator.waitFor("the hint to time out", new Emulator.Check() {
            public boolean ok() {
                return !hint.isVisible();
            }
        }, 3000);
    }

    @Test
    public void helpViewShowsTheHelpTextAndScrolls() throws Exception {
        toMain();
        Emulator.pick(Menus.presets[109]);
        // The help view takes the focus in the current panel. The first entry of its lines field
        // is the title of the help text.
        HelpView help = (HelpView) panel().getFocused();
        String[] lines = (String[]) Emulator.field(help, "lines");
        assertEquals("Музыкальный плеер", lines[0].trim());
        // Four steps down must move firstLine past 0, which needs the text to be longer than one
        // screen.
        for (int i = 0; i < 4; i++)
            Emulator.key(-2);
        assertTrue("scrolled", ((Integer) Emulator.field(help, "firstLine")).intValue() > 0);
        Emulator.shot("target/panels-help.png");
        Emulator.key(-7);
        assertEquals("Main", panel().getName());
    }

    @Test
    public void clockScreenShowsTimeAndDateAndClosesOnHoldingItsKey() throws Exception {
        toMain();
        // KEY_STAR replaces the app's canvas with a MessageCanvas. The wait allows for its hint
        // text still being null when it first shows.
        Emulator.key(Canvas.KEY_STAR);
        MessageCanvas clock = (MessageCanvas) App.getDisplay().getCurrent();
        Emulator.waitFor("the time", new Emulator.Check() {
            public boolean ok() {
                return ((MessageCanvas) App.getDisplay().getCurrent()).getHintText() != null;
            }
        }, 3000);
        Emulator.shot("target/panels-clock.png");
        // Holding the same key closes the clock screen and shows the app again.
        Emulator.hold(Canvas.KEY_STAR, 3);
        assertSame(App.getInstance(), App.getDisplay().getCurrent());
        // a key beyond 8 bits: the clear key, stored as 65528
        AppState.keyMap[8] = -8 & 0xFFFF;
        // With slot 8 of the key map remapped, presets[36] opens the clock screen, and holding the
        // clear key closes it. This shows that the 16-bit stored code matches the real key -8. The
        // slot is then set back to KEY_STAR so later tests keep the default.
        Emulator.pick(Menus.presets[36]);
        assertTrue(App.getDisplay().getCurrent() instanceof MessageCanvas);
        // KEY_NUM5 stays pressed through idle() so the screenshot shows the canvas while a key is
        // down, and it is released after the shot.
        Emulator.display().keyPressed(Canvas.KEY_NUM5);
        Emulator.idle();
        Emulator.shot("target/panels-clock-hint.png");
        Emulator.display().keyReleased(Canvas.KEY_NUM5);
        Emulator.hold(-8, 3);
        AppState.keyMap[8] = Canvas.KEY_STAR;
        assertSame(App.getInstance(), App.getDisplay().getCurrent());
        // a message set before the first tick stays
        MessageCanvas fresh = new MessageCanvas();
        fresh.setHintText("12:00");
        fresh.tick();
        assertEquals("12:00", fresh.getHintText());
    }

    /** Two events sent from another thread before the event thread runs: each arrives once. */
    @Test
    public void eventsFromOtherThreadsArriveEachOnce() throws Exception {
        // got records e.getOwner() of each event in the order the events arrive.
        final java.util.Vector got = new java.util.Vector();
        final boolean[] open = { false };
        Widget item = new Widget();
        item.addCommandListener(new WidgetListener() {
            public void handleEvent(ColorBuffer e) {
                got.addElement(e.getOwner());
            }
        });
        // Blocks the serial-call queue until open[0] is set, so both events are fired while the
        // event thread is busy.
        App.getInstance().callSerially(new Runnable() {
            public void run() {
                synchronized (open) {
                    while (!open[0])
                        try { open.wait(); } catch (InterruptedException e) { return; }
                }
            }
        });
        item.fireEvent(new ColorBuffer("a"));
        item.fireEvent(new ColorBuffer("b"));
        // The wait loop rechecks open[0] under the same lock, so a notify sent before the loop
        // starts waiting is not lost.
        synchronized (open) {
            open[0] = true;
            open.notifyAll();
        }
        // Each event must be delivered exactly once, in the order it was fired.
        Emulator.idle();
        assertEquals("[a, b]", got.toString());
    }

    @Test
    public void landscapeToggleRelaysThePanels() throws Exception {
        toMain();
        // presets[39] switches to skin type 5, laid out at 220x176, and picking it again returns
        // to type 0 at 176 wide. The shown panel stays Main across the switch.
        Emulator.pick(Menus.presets[39]);
        assertEquals(5, AppState.skinType);
        assertEquals("Main", panel().getName());
        assertEquals(220, panel().getWidth());
        assertEquals(176, panel().getHeight());
        Emulator.shot("target/panels-landscape.png");
        // In the landscape layout, the same step right still moves to List.
        Emulator.arrow(-4);
        assertEquals("List", panel().getName());
        Emulator.pick(Menus.presets[39]);
        assertEquals(0, AppState.skinType);
        assertEquals(176, panel().getWidth());
        toMain();
    }

    @Test
    public void panelsSlideInWhenAnimationsAreOn() throws Exception {
        toMain();
        // With animations on, a panel switch goes through a ScreenTransition held in the App's
        // transition field, which is null again once the switch ends. The key press and release
        // are sent separately.
        AppState.animations = true;
        Emulator.display().keyPressed(-4);
        Emulator.display().keyReleased(-4);
        Emulator.waitFor("a transition", new Emulator.Check() {
            public boolean ok() throws Exception {
                return Emulator.field(App.getInstance(), "transition") instanceof ScreenTransition;
            }
        }, 2000);
        Emulator.waitFor("the transition to end", new Emulator.Check() {
            public boolean ok() throws Exception {
                return Emulator.field(App.getInstance(), "transition") == null;
            }
        }, 3000);
        assertEquals("List", panel().getName());
        toMain();
    }

    /** Every widget of every panel lies on the 176x220 screen, above the soft-key bar. */
    @Test
    public void defaultSkinFitsTheScreenInBothOrientations() throws Exception {
        // type takes only the values 0 (portrait, 176x220) and 5 (landscape, 220x176).
        for (int type = 0; type <= 5; type += 5) {
            // Loads a fresh set of panels from the skin instead of the shown ones, and prepare()
            // is called before any size is read.
            RootScreen[] panels = new SkinLoader().loadPanels(type);
            assertEquals(4, panels.length);
            for (int i = 0; i < panels.length; i++) {
                RootScreen p = panels[i];
                p.prepare();
                int w = type == 0 ? 176 : 220, h = type == 0 ? 220 : 176;
                assertEquals(w, p.getWidth());
                SoftKeyBar bar = p.getSoftKeys();
                // The soft-key bar must end at the bottom edge, and each child must fit within the
                // width and above the top of the bar.
                assertEquals(h, bar.getY() + bar.getHeight());
                for (int c = 0; c < p.getChildCount(); c++) {
                    Widget item = p.getChild(c);
                    assertTrue(p.getName() + " " + item.getName(), item.getX() >= 0 && item.getX() + item.getWidth() <= w
                            && item.getY() >= 0 && item.getY() + item.getHeight() <= bar.getY());
                }
            }
        }
    }
}
