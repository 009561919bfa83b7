import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 5: a start with autoPlay and the alarm on an empty library (the first-run scan declined),
 * and play on the empty list: nothing plays, and the program goes on.
 */
public class PlaybackEmptyListTest {
    @Test
    public void autoPlayAlarmAndPlayOnAnEmptyLibrary() throws Exception {
        Emulator.home("playback-empty");
        // as loaded from the settings of a run that declined the scan
        AppState.flags = 1;
        AppState.lastListName = "TTPod.db";
        AppState.lastListIndex = 1;
        AppState.autoPlay = true;
        AppState.alarmOn = true;
        // the alarm compares hours and minutes: set it and start in a minute that will not run out first
        while (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 45)
            Thread.sleep(500);
        // The alarm time is this moment as milliseconds into the current UTC day; for example,
        // 3600000 would be 01:00. The wait above leaves at least 14 s of this minute for the start
        // to reach the alarm check.
        AppState.alarmTime = (int) (System.currentTimeMillis() % 86400000L);
        Emulator.start();
        final AppController c = AppController.getInstance();
        assertEquals("the start runs to its end", Boolean.TRUE, Emulator.field(TTPod.getInstance(), "initialized"));
        Emulator.key(-5);
        // Fire on an empty list leaves no player at all, so the state reads -1.
        assertEquals("nothing to play", -1, c.getPlayerState());
        Emulator.waitFor("the alarm went off", new Emulator.Check() {
            public boolean ok() throws Exception {
                return Boolean.TRUE.equals(Emulator.field(c, "alarmTriggered"));
            }
        }, 4000);
        // A hint shown after the alarm and the empty play must still be hidden. That proves the
        // controller loop survived both.
        c.showHint("x");
        Emulator.waitFor("the controller loop hides the hint", new Emulator.Check() {
            public boolean ok() {
                return !((Widget) c.getCurrentPanel().findChild("Hint")).isVisible();
            }
        }, 4000);
    }
}
