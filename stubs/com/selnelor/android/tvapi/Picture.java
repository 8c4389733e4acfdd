package com.selnelor.android.tvapi;

/**
 * Stand-in for the TV vendor framework's picture settings (a device): the backlight level and
 * switch, kept in fields.
 */
public class Picture {
    public int backlight;
    public boolean backlightEnabled = true;

    public void setBacklight(int value) {
        backlight = value;
    }

    public void enableBacklight(boolean enable) {
        backlightEnabled = enable;
    }
}
