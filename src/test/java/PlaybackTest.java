/*
 * Drives playback with keys, menu picks and taps on four silent WAVs found by the first-run scan,
 * 60, 3, 60 and 60 seconds long, and checks the player, its controls and the icon frames. The
 * tests are prefixed a_ to k_ and run in that order on one app, and each starts the track it needs
 * through play(). Most checks read the player's own media time through pos() and allow a slack in
 * ms for timing. The last test replaces c.wav with bytes that are not audio and writes the WAV
 * back in a finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: playback on silent WAVs put in the list by the first-run scan: play/pause/stop,
 * next/previous, seek, volume, play modes, A-B repeat, rate, sleep timer, backlight, equalizer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackTest {
    /**
     * Captured when the class loads, before startAndScan runs. The tests assume Emulator.start()
     * keeps this same instance.
     */
    static final AppController c = AppController.getInstance();

    @BeforeClass
    public static void startAndScan() throws Exception {
        // The AMMS and media-capability properties are set before Emulator.start(), so the app
        // sees them when it starts.
        System.setProperty("microedition.amms.version", "1.0");
        System.setProperty("supports.mediacapabilities", "music");
        Emulator.home("playback");
        Emulator.write("Music/a.wav", Emulator.wav(60000));
        // b.wav is only 3 s long, so it ends during tests a_, d_ and k_, which lets the end of a
        // track and repeat-one be observed.
        Emulator.write("Music/b.wav", Emulator.wav(3000));
        Emulator.write("Music/c.wav", Emulator.wav(60000));
        Emulator.write("Music/d.wav", Emulator.wav(60000));
        Emulator.start();
        Emulator.scanOnFirstRun(4);
    }

    // ---- helpers ----

    /** The wait after each menu key: with the 60 ms press about 100 ms a key (Emulator.idle() waits 600), as the A-B timing needs. */
    static final long KEY_WAIT = 40;

    static Player player() {
        return AppController.getPlayer(c);
    }

    /** The player's own position in ms. */
    static long pos() {
        // getMediaTime() is in microseconds, so dividing by 1000 gives ms.
        return player().getMediaTime() / 1000;
    }

    /**
     * Matches the fields[1] entry of each list item against the file name. It throws
     * AssertionError when no item matches, so a missing file fails the test.
     */
    static int index(String name) {
        for (int i = 0; i < c.getCurrentSong().size(); i++)
            if (name.equals(c.getCurrentSong().getItem(i).fields[1]))
                return i;
        throw new AssertionError("no " + name);
    }

    static void waitPlaying(final String name) throws Exception {
        Emulator.waitFor(name + " playing", new Emulator.Check() {
            public boolean ok() {
                // A track counts as playing only when the player is STARTED, the list index points
                // at it and the current playlist item is that same object.
                return c.getPlayerState() == Player.STARTED && c.getCurrentSong().getIndex() == index(name)
                        && c.getCurrentPlaylistItem() == c.getCurrentSong().getItem(index(name));
            }
        }, 5000);
    }

    /** The time of day as the Options form shows it, HH:MM. */
    static String now() {
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
    }

    static void play(String name) throws Exception {
        // When the first call leaves the player not STARTED, the same index is requested once more
        // before the wait.
        c.playSongIndex(index(name));
        if (c.getPlayerState() != Player.STARTED)
            c.playSongIndex(index(name));
        waitPlaying(name);
    }

    static Widget widget(String name) {
        return (Widget) c.getCurrentPanel().findChild(name);
    }

    static void tap(String name) throws Exception {
        Widget w = widget(name);
        // Taps the centre of the widget in screen coordinates.
        Emulator.tap(w.getScreenX() + w.getWidth() / 2, w.getScreenY() + w.getHeight() / 2);
    }

    static int frame(String icon) throws Exception {
        return ((Integer) Emulator.field(widget(icon), "frameIndex")).intValue();
    }

    // ---- jobs ----

    @Test
    public void a_playPauseStopNextPreviousAndEndOfTrack() throws Exception {
        // Fire starts the first track, a.wav, and a second press pauses it to PREFETCHED.
        Emulator.key(-5);
        waitPlaying("a.wav");
        Emulator.key(-5);
        assertEquals("fire pauses", Player.PREFETCHED, c.getPlayerState());
        long at = pos();
        Emulator.pick(Menus.presets[15], KEY_WAIT);
        assertEquals("the menu entry resumes", Player.STARTED, c.getPlayerState());
        // Resuming must continue from the paused position, so the gain must be positive and below
        // 1.5 s.
        assertTrue("from where it paused", pos() - at > 0 && pos() - at < 1500);
        Emulator.key(53);
        assertEquals("key 5 pauses", Player.PREFETCHED, c.getPlayerState());
        tap("PlayPauseButton");
        assertEquals("the button resumes", Player.STARTED, c.getPlayerState());
        // KEY_NUM6 goes on to b.wav. Because b.wav is 3 s long it ends and play moves to c.wav,
        // and KEY_NUM4 then goes back to b.wav.
        Emulator.key(54);
        waitPlaying("b.wav");
        waitPlaying("c.wav");
        Emulator.key(52);
        waitPlaying("b.wav");
        // Key -8 stops playback, leaving player state -1 and no current item.
        Emulator.key(-8);
        assertEquals("clear stops", -1, c.getPlayerState());
        assertNull(c.getCurrentPlaylistItem());
        Emulator.shot("target/playback-a.png");
    }

    @Test
    public void b_seekByHoldMenuAndGauge() throws Exception {
        play("a.wav");
        // Each seek check compares against the start position plus the wall time that passed,
        // within 700 ms. For example, from 10000 ms with 1200 ms spent holding, the right key must
        // reach about 10000 + 5000 + 1200 = 16200.
        long t = System.currentTimeMillis(), at = pos();
        Emulator.hold(-4, 5);
        assertEquals("held right seeks 5 s ahead", at + 5000 + System.currentTimeMillis() - t, pos(), 700);
        t = System.currentTimeMillis();
        at = pos();
        Emulator.pick(Menus.presets[18], KEY_WAIT);
        assertEquals("the menu seeks 5 s ahead", at + 5000 + System.currentTimeMillis() - t, pos(), 700);
        t = System.currentTimeMillis();
        at = pos();
        Emulator.pick(Menus.presets[17], KEY_WAIT);
        assertEquals("and 5 s back", at - 5000 + System.currentTimeMillis() - t, pos(), 700);
        Widget gauge = widget("Guage");
        // A tap at 3/4 of the 60 s gauge seeks to about 45000 ms, within 1.5 s.
        Emulator.tap(gauge.getScreenX() + gauge.getWidth() * 3 / 4, gauge.getScreenY() + 2);
        assertEquals("a tap at 3/4 of the gauge", 45000, pos(), 1500);
    }

    @Test
    public void c_volumeUpDownAndMute() throws Exception {
        play("a.wav");
        VolumeControl vc = (VolumeControl) player().getControl("VolumeControl");
        SlideWidget bar = (SlideWidget) widget("Volume");
        // The step here is 10. One press up and two down end 10 below the start, and the AppState
        // value, the control level and the bar move together.
        int v = AppState.volume;
        Emulator.key(-1);
        assertEquals(v + 10, AppState.volume);
        assertEquals(v + 10, vc.getLevel());
        assertEquals(v + 10, bar.getProgress());
        Emulator.key(-2);
        Emulator.key(-2);
        assertEquals(v - 10, vc.getLevel());
        assertEquals(v - 10, bar.getProgress());
        int icon = frame("VolumeIcon");
        assertTrue(icon > 0);
        // Mute drops both the icon frame and the bar to 0 and shows the hint. The next volume key
        // unmutes to the level from before, with the icon frame it had.
        tap("VolumeIcon");
        assertTrue("a tap on the icon mutes", vc.isMuted());
        assertEquals("Звук" + Strings.items[127], ((TextWidget) widget("Hint")).getText());
        assertEquals(0, frame("VolumeIcon"));
        assertEquals(0, bar.getProgress());
        Emulator.key(-1);
        assertFalse("a volume key unmutes", vc.isMuted());
        assertEquals(v - 10, vc.getLevel());
        assertEquals(icon, frame("VolumeIcon"));
    }

    @Test
    public void d_playModes() throws Exception {
        // The play-mode sub-menu hangs under presets[2], and picking entry n sets playMode to n.
        PopupMenu modes = Menus.presets[2].getSubMenu();
        Emulator.pick(modes.getItem(1), KEY_WAIT);
        assertEquals("repeat all", 1, AppState.playMode);
        play("d.wav");
        // In repeat all, the next key after d.wav, the last track, wraps to a.wav.
        Emulator.key(54);
        waitPlaying("a.wav");
        Emulator.pick(modes.getItem(2), KEY_WAIT);
        assertEquals("repeat one", 2, AppState.playMode);
        play("b.wav");
        // In repeat one, the 3 s b.wav has ended after 3.5 s and is playing b.wav again.
        Thread.sleep(3500);
        waitPlaying("b.wav");
        play(c.getCurrentSong().getItem(0).fields[1]); // the round starts on the first track
        Emulator.key(55);
        assertEquals("key 7 goes on to shuffle", 3, AppState.playMode);
        assertTrue(modes.getItem(3).isChecked());
        java.util.Hashtable seen = new java.util.Hashtable();
        // Four next presses from the first track in shuffle must visit four different items, so a
        // round repeats no track before every track has played.
        for (int i = 0; i < 4; i++) {
            seen.put(c.getCurrentPlaylistItem(), "");
            Emulator.key(54);
            Emulator.waitFor("the next track", new Emulator.Check() {
                public boolean ok() {
                    return c.getPlayerState() == Player.STARTED;
                }
            }, 5000);
        }
        assertEquals("a shuffle round plays every track", 4, seen.size());
        Emulator.key(55);
        assertEquals("and back to normal", 0, AppState.playMode);
        assertTrue(modes.getItem(0).isChecked());
        assertFalse(modes.getItem(3).isChecked());
    }

    @Test
    public void e_abRepeatSetAndClear() throws Exception {
        play("c.wav");
        // The first pick sets A and the second sets B. Once the position passes B it jumps back to
        // A, which shows as a drop in pos().
        Emulator.pick(Menus.presets[33], KEY_WAIT);
        assertEquals(1, frame("RepeatIcon"));
        Emulator.pick(Menus.presets[33], KEY_WAIT);
        assertEquals(2, frame("RepeatIcon"));
        assertTrue("B is passed: back to A", jumpsBack(3000) > 0);
        Emulator.pick(Menus.presets[34], KEY_WAIT);
        assertEquals(0, frame("RepeatIcon"));
        assertEquals("cleared", 0, jumpsBack(3000));
    }

    /**
     * Samples pos() every 100 ms for ms milliseconds and counts each drop. Steady playback counts
     * 0.
     */
    static int jumpsBack(int ms) throws Exception {
        int jumps = 0;
        for (long prev = pos(), end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            long p = pos();
            if (p < prev)
                jumps++;
            prev = p;
        }
        return jumps;
    }

    @Test
    public void f_rateUpDownReset() throws Exception {
        play("a.wav");
        RateControl rc = (RateControl) player().getControl("RateControl");
        assertTrue(Menus.presets[106].isEnabled());
        Emulator.pick(Menus.presets[106], KEY_WAIT);
        // The rate step is an eighth of the RateControl range, in thousandths of a percent, where
        // 100000 is normal speed. For example, a range of 50000 to 200000 gives a step of 150000
        // >> 3 = 18750.
        int step = (rc.getMaxRate() - rc.getMinRate()) >> 3;
        assertEquals(100000 + step, rc.getRate());
        // Two downs from +step end at -step, and presets[108] resets the rate to 100000.
        Emulator.pick(Menus.presets[107], KEY_WAIT);
        Emulator.pick(Menus.presets[107], KEY_WAIT);
        assertEquals(100000 - step, rc.getRate());
        Emulator.pick(Menus.presets[108], KEY_WAIT);
        assertEquals(100000, rc.getRate());
    }

    @Test
    public void g_sleepTimerAndRemainingTime() throws Exception {
        play("a.wav");
        // presets[35] flips showRemaining. The Lapse text shows a leading minus for remaining
        // time, and the 200 ms sleep lets it refresh.
        Emulator.pick(Menus.presets[35], KEY_WAIT);
        assertTrue(AppState.showRemaining);
        Thread.sleep(200);
        assertTrue("remaining time", ((TextWidget) widget("Lapse")).getText().startsWith("-"));
        Emulator.pick(Menus.presets[35], KEY_WAIT);
        Thread.sleep(200);
        assertFalse("elapsed time", ((TextWidget) widget("Lapse")).getText().startsWith("-"));

        // The sleep timer asks for minutes in a TextBox answered with the Strings.items[1]
        // command. A value of 1 starts it with the icon shown, picking the entry again cancels it,
        // and 0 stops playback at once.
        Emulator.pick(Menus.presets[38], KEY_WAIT);
        ((TextBox) Emulator.display().getCurrent()).setString("1");
        Emulator.command(Strings.items[1]);
        assertEquals(1, frame("SleepIcon"));
        assertTrue(Menus.presets[38].isChecked());
        assertEquals("the timer runs", Player.STARTED, c.getPlayerState());
        Emulator.pick(Menus.presets[38], KEY_WAIT);
        assertEquals("picked again it is cancelled", 0, frame("SleepIcon"));
        Emulator.pick(Menus.presets[38], KEY_WAIT);
        ((TextBox) Emulator.display().getCurrent()).setString("0");
        Emulator.command(Strings.items[1]);
        assertEquals("0 minutes: stopped at once", -1, c.getPlayerState());
        assertEquals(0, frame("SleepIcon"));
        assertFalse(Menus.presets[38].isChecked());
    }

    @Test
    public void h_alarmStartsAndAutoStopStops() throws Exception {
        // Stops playback, then waits until the second is 45 or less so the alarm set to now() is
        // still within its minute when checked.
        Emulator.key(-8);
        while (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 45)
            Thread.sleep(500);
        // Items 0 and 1 of the options form are the alarm choice and time, and items 2 and 3 are
        // the auto-stop choice and time. Selecting index 0 turns each one on.
        Emulator.pick(Menus.presets[10], KEY_WAIT);
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) Emulator.display().getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.TextField) f.get(1)).setString(now());
        Emulator.command(Strings.items[1]);
        Emulator.waitFor("the alarm plays the list from its start", new Emulator.Check() {
            public boolean ok() {
                return c.getPlayerState() == Player.STARTED && c.getCurrentSong().getIndex() == 0;
            }
        }, 3000);
        Emulator.pick(Menus.presets[10], KEY_WAIT);
        f = (javax.microedition.lcdui.Form) Emulator.display().getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) f.get(2)).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.TextField) f.get(3)).setString(now());
        Emulator.command(Strings.items[1]);
        Emulator.waitFor("the auto-stop time stops", new Emulator.Check() {
            public boolean ok() {
                return c.getPlayerState() == -1;
            }
        }, 3000);
        // Both are switched off so the alarm and auto-stop do not act again during later tests.
        AppState.alarmOn = AppState.autoStopOn = false;
    }

    @Test
    public void i_backlightOnOffAndLevel() throws Exception {
        Emulator.pick(Menus.presets[10], KEY_WAIT);
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) Emulator.display().getCurrent();
        // Every Gauge on the form is set to 60, which becomes the light level.
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof javax.microedition.lcdui.Gauge)
                ((javax.microedition.lcdui.Gauge) f.get(i)).setValue(60);
        Emulator.command(Strings.items[1]);
        // Lights 0 read 60 after saving and are then set to 0, so the next step proves that the
        // backlight toggle restores 60.
        assertEquals(60, com.nokia.mid.ui.DeviceControl.getLights(0));
        com.nokia.mid.ui.DeviceControl.setLights(0, 0);
        Emulator.pick(Menus.presets[37], KEY_WAIT);
        assertTrue(AppState.backlightOn);
        assertEquals(1, frame("LightIcon"));
        assertEquals("kept on at the level", 60, com.nokia.mid.ui.DeviceControl.getLights(0));
        // While the backlight is kept on, presets[72] is disabled.
        assertFalse(Menus.presets[72].isEnabled());
        Emulator.pick(Menus.presets[37], KEY_WAIT);
        assertFalse(AppState.backlightOn);
        assertEquals(0, frame("LightIcon"));
    }

    @Test
    public void j_equalizerBandsAndPresets() throws Exception {
        // The static equalizer is looked up at start, so it must already be non-null here.
        javax.microedition.amms.control.audioeffect.EqualizerControl eq = EqualizerWidget.equalizer;
        assertNotNull("AMMS equalizer found at start", eq);
        Emulator.pick(Menus.presets[14], KEY_WAIT);
        assertEquals("Equalizer", c.getCurrentPanel().getName());
        // After fire and right, the up key raises band index 1, and AppState.equalizerBands[0]
        // mirrors the control's levels.
        Emulator.key(-5);
        Emulator.key(-4);
        int level = eq.getBandLevel(1);
        Emulator.key(-1);
        assertTrue("up raises band 2", eq.getBandLevel(1) > level);
        assertEquals(eq.getBandLevel(1), AppState.equalizerBands[0][1]);
        // Two KEY_POUND presses set equalizerPreset to 2, which loads a nonzero level into band 0.
        Emulator.key(35);
        Emulator.key(35);
        assertEquals("# steps to the 2nd preset", 2, AppState.equalizerPreset);
        assertEquals(eq.getBandLevel(0), AppState.equalizerBands[0][0]);
        assertTrue(eq.getBandLevel(0) != 0);
        Emulator.shot("target/playback-eq.png");
        Emulator.key(-5);
        // After fire, KEY_NUM1 returns to Main.
        Emulator.key(49);
        assertEquals("Main", c.getCurrentPanel().getName());
    }

    @Test
    public void k_aFileThatIsNotAudioIsSkipped() throws Exception {
        // With c.wav unreadable as audio, play moves past it: after b.wav ends, the test waits for
        // d.wav.
        Emulator.write("Music/c.wav", "not a sound".getBytes());
        try {
            play("b.wav");
            waitPlaying("d.wav");
        } finally {
            Emulator.write("Music/c.wav", Emulator.wav(60000));
        }
    }
}
