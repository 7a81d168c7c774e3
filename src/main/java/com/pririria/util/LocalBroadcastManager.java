/*
 * Wraps the support library's LocalBroadcastManager, which sends broadcasts within this app's
 * process only.
 */
package com.pririria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 交給 support library 的 LocalBroadcastManager 處理。
 */
public class LocalBroadcastManager {

    private final android.support.v4.content.LocalBroadcastManager mManager;

    private LocalBroadcastManager(Context context) {
        mManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
    }

    public static LocalBroadcastManager getInstance(Context context) {
        // Each call builds a new wrapper, but every wrapper uses the support library's per-app
        // instance. So a receiver registered through one wrapper gets broadcasts sent through
        // another.
        return new LocalBroadcastManager(context);
    }

    public boolean sendBroadcast(Intent intent) {
        // True only when at least one registered receiver's filter matched the intent.
        return mManager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }
}
