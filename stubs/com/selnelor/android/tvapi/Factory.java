package com.selnelor.android.tvapi;

/**
 * Stand-in for the TV vendor framework's factory settings (a device): the power-on mode, kept in a
 * field.
 */
public class Factory {
    public int poweronMode;

    public void setPoweronMode(int mode) {
        poweronMode = mode;
    }
}
