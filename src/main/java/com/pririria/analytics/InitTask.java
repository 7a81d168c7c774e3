/*
 * Posted to the main looper by AnalyticsTracker.scheduleUpload. It starts the cell and Wi-Fi
 * engines, loads the app key and device id once, and then passes onReady (the EventFlushTask) to
 * the scheduler.
 */
package com.pririria.analytics;

import android.content.Context;

import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.util.PriririaUtil;

import java.util.concurrent.TimeUnit;

class InitTask implements Runnable {
	final AnalyticsTracker tracker;
	final Context context;
	final Runnable onReady;

	InitTask(AnalyticsTracker tracker, Context context, Runnable onReady) {
		this.tracker = tracker;
		this.context = context;
		this.onReady = onReady;
	}

	public void run() {
		// ensure cell & wifi engines working
		HxCellEngine.getInstance(context);
		HxWifiEngine.getInstance(context);

		// Load metadata for appkey & deviceid
		if (AnalyticsTracker.appKey == null) AnalyticsTracker.appKey = PriririaUtil.getMetaData(context, "ANA_APPKEY");
		if (AnalyticsTracker.deviceId == null) AnalyticsTracker.deviceId = PriririaUtil.getDeviceId(context);
		
		// proceed
		tracker.scheduler.schedule(onReady, 0, TimeUnit.SECONDS);
	}
}
