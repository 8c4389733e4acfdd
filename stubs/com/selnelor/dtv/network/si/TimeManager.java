package com.selnelor.dtv.network.si;

import android.os.SystemClock;

import java.util.Calendar;

/**
 * Stand-in for the DTV middleware's time manager (the stream's clock). It has no time until one
 * is set; then the time runs on from it with the device's elapsed-time clock.
 */
public class TimeManager {
    private Calendar mTime;
    private long mSetAtElapsed;

    public boolean timeToSystem;
    public boolean syncTimeZone;
    /** The DTV zone offset in seconds. */
    public int timeZone;
    /** Seconds until the middleware wakes the set for a booked task. */
    public int wakeupInternal;
    /** Seconds the set slept in its last standby, as the middleware reports it. */
    public int sleepTime;

    public synchronized Calendar getCalendarTime() {
        if (mTime == null) {
            return null;
        }
        Calendar now = (Calendar) mTime.clone();
        now.setTimeInMillis(mTime.getTimeInMillis() + SystemClock.elapsedRealtime() - mSetAtElapsed);
        return now;
    }

    public synchronized void setCalendarTime(Calendar time) {
        mTime = (Calendar) time.clone();
        mSetAtElapsed = SystemClock.elapsedRealtime();
    }

    public void setTimeToSystem(boolean enable) {
        timeToSystem = enable;
    }

    public void syncTimeZone(boolean sync) {
        syncTimeZone = sync;
    }

    public void setTimeZone(int offsetSeconds) {
        timeZone = offsetSeconds;
    }

    public void setWakeupInternal(int seconds) {
        wakeupInternal = seconds;
    }

    public int getSleepTime() {
        return sleepTime;
    }
}
