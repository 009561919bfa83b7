/*
 * Checks that playback on a device reported as type 3 resumes after the audio device is taken away
 * and given back, and that exit stores the track, position and settings for the next start. The
 * setup writes two 60-second WAVs and writes a device descriptor that extends the emulator's
 * device.xml with microedition.platform set to Nokia6300. It places that descriptor in the
 * class-path directory, starts the emulator with it and scans both tracks. The two tests run in
 * name order, and the second continues from the playback the first leaves.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: on a Nokia (device type 3) playback comes back on PlayerThread when the phone gives the
 * audio device back; on exit the list, track, position and settings are saved, and the next start
 * takes them up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackResumeTest {
    static final AppController c = AppController.getInstance();

    @BeforeClass
    public static void startAndScan() throws Exception {
        Emulator.home("playback-resume");
        Emulator.write("Music/a.wav", Emulator.wav(60000));
        Emulator.write("Music/b.wav", Emulator.wav(60000));
        // MicroEmulator's default device, named as a Nokia phone; the descriptor is read from the class path
        java.io.File dir = new java.io.File(PlaybackResumeTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.io.File xml = new java.io.File(dir, "org/microemu/device/default/nokia.xml");
        xml.getParentFile().mkdirs();
        java.io.FileWriter w = new java.io.FileWriter(xml);
        w.write("<device extends=\"device.xml\"><system-properties>"
                + "<system-property name=\"microedition.platform\" value=\"Nokia6300\"/></system-properties></device>");
        w.close();
        Emulator.start(new String[] {"--device", "org/microemu/device/default/nokia.xml"});
        Emulator.scanOnFirstRun(2);
        // The platform property set above is what makes App report device type 3.
        assertEquals(3, App.getDeviceType());
    }

    static long pos() {
        return AppController.getPlayer(c).getMediaTime() / 1000;
    }

    @Test
    public void a_resumesWhenTheDeviceComesBack() throws Exception {
        Emulator.key(-5);
        Emulator.waitFor("playing", new Emulator.Check() {
            public boolean ok() {
                return c.getPlayerState() == Player.STARTED;
            }
        }, 5000);
        Thread.sleep(1000);
        // While the device is unavailable the player drops back to REALIZED. The position read at
        // that point is what resumption must keep, within 700 ms.
        Manager.setDeviceAvailable(false);
        Thread.sleep(300);
        long at = pos();
        assertEquals(Player.REALIZED, c.getPlayerState());
        Manager.setDeviceAvailable(true);
        Emulator.waitFor("playing again", new Emulator.Check() {
            public boolean ok() {
                return c.getPlayerState() == Player.STARTED;
            }
        }, 3000);
        assertEquals("from where it was", at, pos(), 700);
    }

    @Test
    public void b_exitSavesAndTheNextStartResumes() throws Exception {
        // KEY_NUM6 moves to the next track and key -1 raises the volume, which gives the track and
        // setting checked after the reload.
        Emulator.key(54);
        Emulator.key(-1);
        Emulator.pick(Menus.presets[8]);
        long at = pos();
        Emulator.key(-6);
        assertEquals("stopped on exit", -1, c.getPlayerState());
        // These fields are zeroed first, so the asserts prove that load() read them back from
        // storage.
        AppState.positionMs = AppState.lastListIndex = AppState.volume = 0;
        AppState.lastListName = null;
        new AppState().load();
        // lastListIndex is stored one-based while getIndex() is zero-based, so a stored 2 restores
        // index 1.
        assertEquals("the track", 2, AppState.lastListIndex);
        assertEquals("the position", at, AppState.positionMs, 1000);
        assertEquals("a setting", 90, AppState.volume);
        // the next start (TTPod.run) with autoPlay
        c.restoreLastSong();
        assertEquals(1, c.getCurrentSong().getIndex());
        c.playCurrent();
        assertEquals(Player.STARTED, c.getPlayerState());
        assertEquals(AppState.positionMs, pos(), 500);
    }
}
