package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

/**
 * Stand-in for the phone's JSR-234 (AMMS) GlobalManager. It offers one global control, an
 * equalizer that keeps its band levels in memory (a preset sets them; the enabled and enforced
 * switches are accepted and ignored); it does not change the sound of MicroEmulator's players.
 * Any other control name gives null, as on a phone without it.
 */
public class GlobalManager {

    private static Equalizer equalizer;

    private GlobalManager() {
    }

    public static Control getControl(String controlType) {
        // A null name gives null in this stub, whereas the AMMS getControl throws
        // IllegalArgumentException for null.
        if ("javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType)) {
            synchronized (GlobalManager.class) {
                if (equalizer == null) {
                    equalizer = new Equalizer();
                }
                return equalizer;
            }
        }
        return null;
    }

    /**
     * Five bands from -1200 to +1200 mB, with a few named presets.
     */
    static final class Equalizer implements EqualizerControl {

        private static final int MIN = -1200, MAX = 1200;
        private static final String[] PRESETS = { "flat", "rock", "pop", "jazz", "classical" };
        private static final int[][] PRESET_LEVELS = {
            { 0, 0, 0, 0, 0 },
            { 500, 300, -300, 300, 500 },
            { -200, 300, 500, 300, -200 },
            { 300, 0, 200, 300, 400 },
            { 400, 200, -200, 200, 400 }
        };

        private final int[] levels = new int[5];

        public int getNumberOfBands() {
            return levels.length;
        }

        public synchronized void setBandLevel(int level, int band) {
            if (band < 0 || band >= levels.length || level < MIN || level > MAX) {
                throw new IllegalArgumentException("band " + band + " level " + level);
            }
            levels[band] = level;
        }

        public synchronized int getBandLevel(int band) {
            if (band < 0 || band >= levels.length) {
                throw new IllegalArgumentException("band " + band);
            }
            return levels[band];
        }

        public int getMinBandLevel() {
            return MIN;
        }

        public int getMaxBandLevel() {
            return MAX;
        }

        public void setEnabled(boolean enable) {
        }

        public void setEnforced(boolean enforced) {
        }

        public synchronized void setPreset(String name) {
            for (int i = 0; i < PRESETS.length; i++) {
                if (PRESETS[i].equals(name)) {
                    System.arraycopy(PRESET_LEVELS[i], 0, levels, 0, levels.length);
                    return;
                }
            }
            throw new IllegalArgumentException("preset " + name);
        }

        public String[] getPresetNames() {
            String[] names = new String[PRESETS.length];
            System.arraycopy(PRESETS, 0, names, 0, names.length);
            return names;
        }
    }
}
