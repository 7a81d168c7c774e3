/*
 * Inserts one event on the tracker's click executor, opening a fresh store under dbLock so the
 * insert cannot interleave with batch marking or cleanup.
 */
package com.pririria.location.push.analytics;

import android.content.Context;

class SaveEventTask implements Runnable {
	final HxPushAnalyticsTracker tracker;
	Context context;
	AnalyticsEvent event;

	public SaveEventTask(HxPushAnalyticsTracker tracker, Context context, AnalyticsEvent event) {
		this.tracker = tracker;
		this.context = context;
		this.event = event;
	}

	public void run() {
		synchronized (tracker.dbLock) {
			EventStore store = new EventStore(context);
			store.open();
			store.insertEvent(event);
			store.close();
		}
	}
}
