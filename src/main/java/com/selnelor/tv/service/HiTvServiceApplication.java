/*
 * At process start, launches three services: TvService by explicit component for the current user,
 * then SettingService and BookTaskService by class.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.selnelor.android.tv.util.LogHelper;

public class HiTvServiceApplication extends Application {
    private static final String TAG = "HiTvServiceApplication";

    public void onCreate() {
        LogHelper.info("HiTvApp_Service_", TAG, "HiTvServiceApplication onCreate");
        super.onCreate();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.selnelor.tv.service",
                "com.selnelor.tv.service.TvService"));
        // startServiceAsUser with UserHandle.CURRENT starts the service for the foreground user
        // rather than the calling process's user.
        startServiceAsUser(intent, UserHandle.CURRENT);
        Intent settingService = new Intent(this, SettingService.class);
        startService(settingService);
        Intent bookTaskService = new Intent(this, BookTaskService.class);
        startService(bookTaskService);
    }
}
