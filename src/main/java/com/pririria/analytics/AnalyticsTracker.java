package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide tracker, reached through getInstance(). Each call forwards to a freshly looked-up
 * AnalyticsAdapter and also records a StoredEvent, which a SaveEventTask writes to the database on
 * the scheduler. An upload runs in this order: scheduleUpload, then InitTask on the main looper,
 * then EventFlushTask on the scheduler, which clears the uploading flag once the database is
 * empty.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    /**
     * True while an upload chain is running; it is set in scheduleUpload and cleared by
     * EventFlushTask.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    static String appKey = null;
    static String deviceId = null;

    /**
     * Shared by SaveEventTask and EventFlushTask so that inserts never interleave with a
     * fetch-and-delete pass.
     */
    Object uploadLock = new Object();
    /**
     * Single worker thread, so saves, flushes and report tasks run one at a time in the order they
     * are queued.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Open page records keyed by page name; an entry is added on start and removed on stop.
     */
    private HashMap pageSessions  = new HashMap();
    private EventRecord currentPage;

    private synchronized void scheduleUpload(Context context, String endpoint) {
	    // The check and the set happen under one lock, so two callers cannot both start an upload.
	    synchronized (uploading) {
		    // don't if we're already uploading
		    if (uploading.get()) return;
		    uploading.set(true);
	    }
	    EventFlushTask flushAction = new EventFlushTask(this, context, endpoint);
	    new Handler(context.getMainLooper()).post(new InitTask(this, context, flushAction));
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    synchronized String getPreviousPage() {
        // Returns the category of the last page started, or "" before any page has been started.
        return (currentPage == null ? "" : currentPage.category);
    }

    public synchronized void startTrackPage(Activity activity, String pageName) {
	    AnalyticsAdapter adapter = AnalyticsAdapter.getAdapter(activity);
	    adapter.startTrackPage(activity, pageName);
	    // getPreviousPage() is evaluated before currentPage is replaced, so the new record carries
	    // the previous page's category. For example, starting "B" after "A" records "A" as the
	    // previous page.
	    currentPage = new EventRecord(this, pageName, getPreviousPage());
	    pageSessions.put(pageName, currentPage);
    }

    public synchronized void startTrackPage(Activity activity, String pageName, String screenName) {
	    AnalyticsAdapter adapter = AnalyticsAdapter.getAdapter(activity);
	    adapter.startTrackPage(activity, pageName, screenName);
	    currentPage = new EventRecord(this, pageName, getPreviousPage(), screenName);
	    pageSessions.put(pageName, currentPage);
    }

    public synchronized void stopTrackPage(Activity activity, String pageName) {
	    AnalyticsAdapter adapter = AnalyticsAdapter.getAdapter(activity);
	    adapter.stopTrackPage(activity, pageName);
        EventRecord pageRecord = (EventRecord)pageSessions.get(pageName);
        if (pageRecord != null) {
            // The end time is in seconds. A stop without a matching start stores nothing.
            StoredEvent event = new StoredEvent(pageName, "page", pageRecord.label, pageRecord.action, pageRecord.timestamp, System.currentTimeMillis() / 1000L);
            scheduler.schedule(new SaveEventTask(this, activity, event), 0, TimeUnit.SECONDS);
            pageSessions.remove(pageName);
        }
    }

    public synchronized void trackEvent(Context context, String category) {
	    AnalyticsAdapter adapter = AnalyticsAdapter.getAdapter(context);
	    adapter.trackEvent(context, category);
	    StoredEvent event = new StoredEvent(category, "click", getPreviousPage());
	    scheduler.schedule(new SaveEventTask(this, context, event), 0, TimeUnit.SECONDS);
    }

    public synchronized void trackEvent(Context context, String category, String action) {
	    AnalyticsAdapter adapter = AnalyticsAdapter.getAdapter(context);
	    adapter.trackEvent(context, category, action);
	    StoredEvent event = new StoredEvent(category, "click", getPreviousPage(), action);
        scheduler.schedule(new SaveEventTask(this, context, event), 0, TimeUnit.SECONDS);
    }

    public synchronized void upload(Context context) {
	    scheduleUpload(context, null);
    }

    public synchronized void uploadICare(Context context, String destUrl, String appId) {
	    // For example, destUrl "base" and appId "7" give "base/7", and "base/" with "7" also gives
	    // "base/7".
	    scheduleUpload(context, destUrl + (destUrl.endsWith("/") ? "" : "/") + appId);
    }
}
