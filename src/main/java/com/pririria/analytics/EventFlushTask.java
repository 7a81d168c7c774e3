/*
 * Drains stored events in batches of up to 50 and queues each batch as a CellReportTask. Reads and
 * deletes happen under uploadLock. The loop ends, and releases the uploading flag, when a fetch
 * returns nothing.
 */
package com.pririria.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the single-threaded scheduler, so the CellReportTasks it queues start only after this
 * loop returns.
 */
class EventFlushTask implements Runnable {
	final AnalyticsTracker tracker;
	final Context context;
	final String endpoint;

	EventFlushTask(AnalyticsTracker tracker, Context context, String endpoint) {
		this.tracker = tracker;
		this.context = context;
		this.endpoint = endpoint;
	}

	public void run() {
		for(;;) {
			long currentTime = System.currentTimeMillis();
			ArrayList events = null;
			int count = 0;

			synchronized (tracker.uploadLock) {
				// read up to 50 events from log
				EventDatabase database = new EventDatabase(context);
				database.open();
				events = database.fetchEvents(50);
				count = events.size();
				if (count > 0) {
					StoredEvent lastRecord = (StoredEvent)events.get(count - 1);
					// The last row id of the batch and the capture time are passed for deletion,
					// so the next pass reads the following batch.
					database.deleteEvents(lastRecord.rowId, currentTime);
				}
				database.close();
			}

			if (count == 0) {
				// no more events, upload done
				synchronized (tracker.uploading) {
					// let go of uploading state
					tracker.uploading.set(false);
				}
				return;
			}

			JSONArray array = new JSONArray();
			for (StoredEvent event : (ArrayList<StoredEvent>)events) {
				// A null endpoint means upload(); a non-null one means uploadICare, which uses the
				// endpoint-aware JSON form.
				if (endpoint == null) {
					array.put(event.toJson());
				} else {
					array.put(event.toJsonWithEndpoint());
				}
			}

			JSONArray reportArray = new JSONArray();
			reportArray.put(array);
			// The report has the shape {"report":[[event, ...]]}, with one inner array per batch.
			JSONObject report = new JSONObject();
			try {
				report.put("report", reportArray);
			} catch (JSONException e) {
			}

			// send report
			tracker.scheduler.schedule(
				new CellReportTask(tracker, context, report.toString(), currentTime, endpoint),
				0, TimeUnit.SECONDS);
		}
	}
}
