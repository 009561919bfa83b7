/*
 * Stand-in for the phone's JSR-135 MetaDataControl, which the MicroEmulator media API lacks.
 * An interface only; the stand-in player of Manager does not offer it (getControl gives null),
 * as a phone without the control does.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

    String getKeyValue(String key);
}
