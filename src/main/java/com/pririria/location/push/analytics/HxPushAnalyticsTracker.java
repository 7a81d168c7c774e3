/*
 * Records push click and trigger events and uploads them in batches, through one shared singleton.
 * onClick maps a TrackType to a server event name and saves the event on a one-thread executor.
 * upload starts an UploadTask on the upload executor, and that task queues UploadJsonTasks behind
 * itself. init must set the upload URL before any upload runs. dbLock serializes every store
 * access across the tasks.
 */
package com.pririria.location.push.analytics;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HxPushAnalyticsTracker {

    /**
     * This is set by upload and cleared by UploadTask when no pending rows remain, so at most one
     * batching loop is started at a time.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    Object dbLock = new Object();
    /**
     * Each executor has one thread, so tasks on it run in the order they were scheduled, off the
     * caller's thread.
     */
    private ScheduledExecutorService clickExecutor = Executors.newScheduledThreadPool(1);
    ScheduledExecutorService uploadExecutor = Executors.newScheduledThreadPool(1);

    String uploadUrl;

    private synchronized void trackClick(Context context, String id,
            String json) {
        // refId is always empty, and the caller's json becomes the event's value.
        AnalyticsEvent event = new AnalyticsEvent(id, "click", "", json);
        clickExecutor.schedule(new SaveEventTask(this, context, event), 0L, TimeUnit.SECONDS);
    }

    private static final HxPushAnalyticsTracker instance = new HxPushAnalyticsTracker();

    public static HxPushAnalyticsTracker getInstance() {
        return instance;
    }

    public synchronized void init(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public synchronized void onClick(Context context, TrackType type, String json) {
        String eventId = null;
        // Every enum value has a case, so eventId is null only for values added later. A null type
        // throws NullPointerException here.
        switch (type) {
        case CLICK_COUPON_LIST:
            eventId = "PushCouponListClick";
            break;
        case CLICK_AD_LIST:
            eventId = "PushAdListClick";
            break;

        case CLICK_COUPON_GET_LIST:
            eventId = "DiscountGetCouponButton";
            break;
            
        case CLICK_PHONE:
            eventId = "ClickPhone";
            break;
        
        case CLICK_ADDRESS:
            eventId = "ClickAddress";
            break;
            
        case CLICK_WEB:
            eventId = "ClickWeb";
            break;
        
        case TRIGER_PUSH_AD:
            eventId = "GetPushAd";
            break;
        
        case TRIGER_PUSH_COUPON:
            eventId = "GetPushCoupon";
            break;
        }

        if (eventId != null) {
            trackClick(context, eventId, json);
        }
    }

    public synchronized void upload(Context context) {
        // The check and the set happen together under the flag's monitor, so two callers cannot
        // both start an UploadTask.
        synchronized (uploading) {
            if (uploading.get())
                return;
            uploading.set(true);
        }
        UploadTask uploadTask = new UploadTask(this, context);
        uploadExecutor.schedule(uploadTask, 0L, TimeUnit.SECONDS);
    }

    public enum TrackType {
        CLICK_COUPON_LIST, CLICK_AD_LIST, CLICK_COUPON_GET_LIST, CLICK_PHONE, CLICK_ADDRESS, CLICK_WEB, TRIGER_PUSH_AD, TRIGER_PUSH_COUPON
    }
}
