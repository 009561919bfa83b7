package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the phone's JSR-234 (AMMS) EffectControl: only the members this program calls.
 * The working implementation behind it is the equalizer in GlobalManager.
 */
public interface EffectControl extends Control {

    void setEnabled(boolean enable);

    void setEnforced(boolean enforced);

    void setPreset(String preset);

    String[] getPresetNames();
}
