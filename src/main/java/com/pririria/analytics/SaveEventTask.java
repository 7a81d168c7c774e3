package com.pririria.analytics;

import android.content.Context;

/**
 * Writes one event to the database on the scheduler thread. It holds uploadLock so the insert
 * cannot land between an EventFlushTask fetch and its delete.
 */
class SaveEventTask implements Runnable {
	final AnalyticsTracker tracker;
    Context context;
    StoredEvent event;

    public SaveEventTask(AnalyticsTracker tracker, Context context, StoredEvent event) {
	    this.tracker = tracker;
        this.context = context;
        this.event = event;
    }

    public void run() {
        synchronized (tracker.uploadLock) {
            EventDatabase database = new EventDatabase(context);

            database.open();
            database.insert(event);
            database.close();
        }
    }
}
