/*
 * Builds the volume overlay and one TvTimeService in onCreate and releases the overlay in
 * onDestroy. Every client that binds gets that same TvTimeService instance as its IBinder, so
 * clients share one binder for as long as the service lives.
 */
package com.selnelor.tv.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnelor.tv.service.volume.VolumeDialog;

/**
 * Hosts the volume overlay and serves the DTV clock (ITvTime) to clients that bind.
 */
public class TvService extends Service {
    private VolumeDialog mVolumeDialog;
    private TvTimeService mTvTimeService;

    @Override
    public void onCreate() {
        super.onCreate();
        mVolumeDialog = new VolumeDialog(this);
        mTvTimeService = new TvTimeService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder exists only after onCreate has run, and every onBind call returns the same
        // object.
        return mTvTimeService;
    }

    @Override
    public void onDestroy() {
        mVolumeDialog.destroy();
        super.onDestroy();
    }
}
