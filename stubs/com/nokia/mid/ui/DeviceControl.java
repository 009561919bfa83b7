package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API DeviceControl. It does not drive a real backlight: it
 * keeps the last level set for each light in memory, where a run or a test can read it back.
 * Vibra and flash calls of the real API are not provided (nothing calls them).
 */
public class DeviceControl {

    private static final int[] levels = new int[8];

    private DeviceControl() {
    }

    /**
     * Sets light {@code num} (0 is the display backlight) to {@code level} percent (0 = off).
     */
    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
        levels[num] = level;
    }

    /**
     * The level last set for light {@code num}; not part of the phone's API, only for reading
     * the stand-in's state.
     */
    public static int getLights(int num) {
        return levels[num];
    }
}
