/*
 * Drains pending analytics rows into upload batches of up to 50. Each pass loads the oldest
 * pending rows, stamps them with the pass's timestamp and queues an UploadJsonTask. It ends by
 * clearing the tracker's uploading flag once no pending rows remain.
 */
package com.pririria.location.push.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadTask implements Runnable {
    final HxPushAnalyticsTracker tracker;
    final Context context;

    UploadTask(HxPushAnalyticsTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    public void run() {
        while (true) {
            long timestamp = System.currentTimeMillis();
            int eventNum = 0;
            ArrayList events;
            synchronized (tracker.dbLock) {
                EventStore store = new EventStore(context);
                store.open();
                // Stamping the batch in the same locked section stops the next pass from loading
                // these rows again.
                events = store.loadPending(50);
                eventNum = events.size();
                if (eventNum > 0) {
                    AnalyticsEvent last = (AnalyticsEvent) events.get(eventNum - 1);
                    store.markUploaded(last.id, timestamp);
                }
                store.close();
            }

            if (eventNum == 0) {
                synchronized (tracker.uploading) {
                    tracker.uploading.set(false);
                }
                break;
            }

            // The payload is {"report":[[event, event, ...]]}, one inner array per batch.
            JSONArray jsonArr = new JSONArray();
            for (AnalyticsEvent event : (ArrayList<AnalyticsEvent>) events) {
                jsonArr.put(event.toJson());
            }
            JSONArray reportArr = new JSONArray();
            reportArr.put(jsonArr);

            JSONObject reportJson = new JSONObject();
            try {
                reportJson.put("report", reportArr);
            } catch (JSONException e) {
            }

            // The upload executor has one thread and this loop is running on it, so every queued
            // batch is sent only after the loop ends. This means rows reset by a failed upload are
            // not picked up again in the same run.
            tracker.uploadExecutor.schedule(new UploadJsonTask(tracker, context,
                    reportJson.toString(), timestamp), 0L, TimeUnit.SECONDS);
        }
    }
}
