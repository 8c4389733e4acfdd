package com.selnelor.android.tvapi;

import java.util.Calendar;

/**
 * Stand-in for the TV vendor framework's system settings (a device): scan and EPG switches, the
 * resume timer, the power-on panel, the TV system and the RTC, kept in fields.
 */
public class SystemSetting {
    public boolean autoUpdateProgEnable;
    public boolean epgEnable;
    /** Seconds until the set wakes from standby; 0 while none is programmed. */
    public int resumeTimer;
    public boolean wakeupTimeOutBG;
    public boolean powerOnPanelEnable;
    public int tvSystem;
    /** The RTC's time; null until one is set. */
    public Calendar rtcTime;

    public boolean getAutoUpdateProgEnable() {
        return autoUpdateProgEnable;
    }

    public boolean getEPGEnable() {
        return epgEnable;
    }

    public void setResumeTimer(int seconds) {
        resumeTimer = seconds;
    }

    public void SetWakeupTimeOutBG(boolean enable) {
        wakeupTimeOutBG = enable;
    }

    public void enablePowerOnPanel(boolean enable) {
        powerOnPanelEnable = enable;
    }

    public boolean isPowerOnPanelEnable() {
        return powerOnPanelEnable;
    }

    public int getTvSystem() {
        return tvSystem;
    }

    public Calendar getRtcTime() {
        return rtcTime == null ? null : (Calendar) rtcTime.clone();
    }

    public void setRtcTime(Calendar time) {
        rtcTime = (Calendar) time.clone();
    }
}
