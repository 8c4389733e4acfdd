/*
 * Turns each content change into an empty message with the configured code on the given handler,
 * which also receives the observer's own callbacks.
 */
package com.selnelor.tv.service.model;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches a settings URI and sends its message to the handler on each change.
 */
public class SettingProviderObserver extends ContentObserver {
    private final Handler mHandler;
    private final int mMessage;

    public SettingProviderObserver(Handler handler, int message) {
        super(handler);
        mHandler = handler;
        mMessage = message;
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every change posts the same message, and several quick changes
        // post several messages.
        mHandler.sendEmptyMessage(mMessage);
    }
}
