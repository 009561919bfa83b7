import static org.junit.Assert.*;

import org.junit.Test;

/** Issue: the MIDlet starts in MicroEmulator to its Main panel drawn from the default skin. */
public class StartTest {
    @Test
    public void startsToMainPanelWithScanPromptOnFirstRun() throws Exception {
        Emulator.home("start");
        Emulator.start();
        final RootScreen panel = AppController.getInstance().getCurrentPanel();
        assertEquals("Main", panel.getName());
        assertNotNull("the Play/Pause button is loaded from the skin", panel.findChild("PlayPauseButton"));
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return panel.getOverlay() != null;
            }
        }, 5000);
        Emulator.shot("target/start.png");
    }
}
