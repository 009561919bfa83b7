package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/**
 * Stand-in for the phone's JSR-234 (AMMS) EqualizerControl: only the members this program calls.
 * Levels are in millibels. GlobalManager returns a working in-memory implementation.
 */
public interface EqualizerControl extends EffectControl {

    int getNumberOfBands();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);

    int getMinBandLevel();

    int getMaxBandLevel();
}
