/*
 * Binder implementation of ITvTime that serves the DTV clock as a formatted string. A background
 * HandlerThread refreshes a cached string about once a second, and getUpdateTime just returns that
 * cache, so binder calls never wait on TimeManager. When the DTV has no time, the cache holds
 * "--:--".
 */
package com.selnelor.tv.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.selnelor.android.tv.ITvTime;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.network.si.TimeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TvTimeService extends ITvTime.Stub {
    private static final String M_24 = "yyyy-MM-dd H:mm:ss";
    private static final String DEFAULT_TIME = "--:--";
    private static final String DTV_PLUGIN_NAME = "dtv-live://plugin.libhi_dtvplg";

    /**
     * volatile because the update thread writes it and binder threads read it.
     */
    private volatile String mTextViewTime = DEFAULT_TIME;

    private TimeManager mTimeManager = DTV.getInstance(DTV_PLUGIN_NAME).getNetworkManager().getTimeManager();

    private Handler mUpdateTimeHandler;
    
    private Runnable updateTime = new Runnable() {
        public void run() {
            Calendar ca = mTimeManager.getCalendarTime();
            if (ca != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(M_24);
                // Uses the calendar's own time zone, so the string shows the DTV clock's local
                // time rather than the device default. The pattern's single H prints 9 a.m. as
                // "9", not "09".
                dateFormat.setTimeZone(ca.getTimeZone());
                mTextViewTime = dateFormat.format(ca.getTime());
            } else {
                mTextViewTime = DEFAULT_TIME;
            }
            // Re-posts itself, so the refresh repeats every second for the life of this object.
            mUpdateTimeHandler.postDelayed(updateTime, 1000);
        }
    };

    /**
     * Starts the update thread and posts the first refresh at once; until that runs, getUpdateTime
     * returns "--:--".
     */
    public TvTimeService() {
        super();
        HandlerThread mUpdateTimeThread = new HandlerThread("update-time");
        mUpdateTimeThread.start();
        mUpdateTimeHandler = new Handler(mUpdateTimeThread.getLooper());
        mUpdateTimeHandler.post(updateTime);
    }

    @Override
    public String getUpdateTime() throws RemoteException {
        return mTextViewTime;
    }

}
