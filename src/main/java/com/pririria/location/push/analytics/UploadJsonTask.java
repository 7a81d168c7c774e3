/*
 * Uploads one prepared batch and settles its rows. It attaches the serving cell, or else a Wi-Fi
 * MAC, runs the request on this thread, and then deletes the rows stamped with this batch's
 * timestamp on success or returns them to pending on failure.
 */
package com.pririria.location.push.analytics;

import android.content.Context;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;

class UploadJsonTask implements Runnable {

	final HxPushAnalyticsTracker tracker;
	Context context;
	long timestamp;
	String json;

	public UploadJsonTask(HxPushAnalyticsTracker tracker, Context context, String json, long timestamp) {
		this.tracker = tracker;
		this.context = context;
		this.json = json;
		this.timestamp = timestamp;
	}

	public void run() {
		HxCellEngine cellEngine = HxCellEngine.getInstance(context);
		cellEngine.initCellinfo();

		String mac = null;
		String mcc = null;
		String mnc = null;
		String lac = null;
		String cid = null;
		Cellinfo info = cellEngine.getVaildCellifo();
		if (info != null) {
			mcc = String.valueOf(info.getMcc());
			mnc = String.valueOf(info.getMnc());
			lac = String.valueOf(info.getLac());
			cid = String.valueOf(info.getCellID());
		} else {
			HxWifiEngine wifiEngine = HxWifiEngine.getInstance(context);
			mac = wifiEngine.getAMac();
		}

		// There is no listener, so the outcome is read from isSuccess after run returns.
		PushUploadRequest request = new PushUploadRequest(null, tracker.uploadUrl, json, mcc, mnc, lac, cid, mac);
		request.run();
		synchronized (tracker.dbLock) {
			EventStore store = new EventStore(context);
			store.open();
			store.deleteOrResetUpload(timestamp, request.isSuccess());
			store.close();
		}
	}
}
