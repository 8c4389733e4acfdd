package com.selnelor.android.tvapi;

/**
 * Stand-in for the TV vendor framework's analogue channel settings (a device): the standby
 * auto-scan switch, kept in a field.
 */
public class AtvChannel {
    public boolean standbyAutoScanEnable;

    public boolean isStandbyAutoScanEnable() {
        return standbyAutoScanEnable;
    }
}
