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
        AppState.alarmTime = (int) (System.currentTimeMillis() % 86400000L);
        Emulator.start();
        final AppController c = AppController.getInstance();
        assertEquals("the start runs to its end", Boolean.TRUE, Emulator.field(TTPod.getInstance(), "initialized"));
        Emulator.key(-5);
        assertEquals("nothing to play", -1, c.getPlayerState());
        assertEquals("the alarm went off", Boolean.TRUE, Emulator.field(c, "autoStopTriggered"));
        c.showHint("x");
        Emulator.waitFor("the controller loop hides the hint", new Emulator.Check() {
            public boolean ok() {
                return !((CheckItem) c.getCurrentPanel().findChild("Hint")).isVisible();
            }
        }, 4000);
    }
}
