/*
 * Stand-in for the phone's JSR-135 RateControl, which the MicroEmulator media API lacks.
 * An interface only: the rates are in milli-percent (100000 = normal speed). The stand-in
 * player of Manager implements it by scaling its media clock; no sound is changed.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

    int setRate(int millirate);

    int getRate();

    int getMaxRate();

    int getMinRate();
}
