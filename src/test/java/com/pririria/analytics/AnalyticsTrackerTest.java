/*
 * Robolectric tests of AnalyticsTracker's upload against the stub server. Each test uses the
 * singleton tracker after setUp has recorded one page visit with one event inside it. The test
 * drives upload through the main looper and the tracker's scheduler, then checks the JSON report
 * the server route captured and how many rows remain in the events table.
 */
package com.pririria.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.AnalyticsRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTrackerTest {
    @Rule public StubServerRule server = new StubServerRule();

    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.startTrackPage(activity, "Main");
        tracker.trackEvent(activity, "Report", "police");
        tracker.stopTrackPage(activity, "Main");
    }

    /** Runs upload's start on the main looper, then waits for the flush and the report it queues. */
    void upload() throws Exception {
        tracker.upload(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // get() blocks until this empty task has run on the scheduler; the second submit waits for
        // the report task that the flush itself queued.
        tracker.scheduler.submit(() -> { }).get();
        tracker.scheduler.submit(() -> { }).get();
    }

    long rows() {
        // Counts rows straight from the tracker's database file, opened with flags 0 (read-write),
        // so the check sees what upload left stored.
        return DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(activity.getDatabasePath(EventDatabase.NAME).getPath(), null, 0), "events");
    }

    @Test
    public void uploadSendsPageAndEventAsOneReport() throws Exception {
        upload();
        assertEquals(1, AnalyticsRoutes.reports.size());
        JSONArray events = new JSONObject(AnalyticsRoutes.reports.get(0).get("json")).getJSONArray("report").getJSONArray(0);
        // The event comes first in the batch and the page second, even though the page was started
        // before the event.
        assertEquals("Report click police", events.getJSONObject(0).getString("event_id") + " " + events.getJSONObject(0).getString("type") + " " + events.getJSONObject(0).getString("value"));
        assertEquals("Main page", events.getJSONObject(1).getString("event_id") + " " + events.getJSONObject(1).getString("type"));
        assertEquals(0, rows());
    }

    @Test
    public void failedUploadKeepsRowsToSendAgain() throws Exception {
        StubServer.stop();
        upload();
        // With the server down the upload fails, so both rows stay; reports.get(0) below is then
        // the first report the restarted server received.
        assertEquals(2, rows());
        StubServer.start();
        upload();
        assertEquals(2, new JSONObject(AnalyticsRoutes.reports.get(0).get("json")).getJSONArray("report").getJSONArray(0).length());
        assertEquals(0, rows());
    }
}
