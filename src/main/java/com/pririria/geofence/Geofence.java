/*
 * Static entry point for the geofence feature: it edits the stored regions, starts, reloads or
 * stops GeofenceService through intents, broadcasts status changes and writes statistics records.
 * Mutating calls take the class lock first and then GeofenceDbAdapter.LOCK, so cancelling a
 * region's tasks and changing its row happen together before the service is told to act. Each
 * region is keyed in the database and in running tasks by its identify's hashCode. Database and
 * StatisticsStore handles are opened and closed within a single call.
 */
package com.pririria.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pririria.util.PriririaUtil;
import com.pririria.util.LocalBroadcastManager;
import com.pririria.util.ManifestChecker;

import java.io.File;
import java.util.ArrayList;

public class Geofence {

    /**
     * These public action names and extra keys are shared with receivers of this library's
     * broadcasts; of them, only ACTION_EVENT_STATUS_UPDATED with the two extras is sent from this
     * class.
     */
    public static final String ACTION_EVENT_TRIGGERED = "com.pririria.geofence.EVENT_TRIGGERED";
    /* Intent: EVENT_STATUS_UPDATED result param: identify, status */
    public static final String ACTION_EVENT_STATUS_UPDATED = "com.pririria.geofence.EVENT_STATUS_UPDATED";
    public static final String ACTION_EVENT_REGISTER_TIMEOUT = "com.pririria.geofence.ACTION_EVENT_REGISTER_TIMEOUT";
	public static final String ACTION_LOG_TIME = "com.pririria.geofence.LOG_TIME";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_IDENTIFY = "identify";

    /**
     * Serializes stopService, addRegion, removeRegion and clearRegions; getAllRegions takes only
     * the database lock.
     */
    private static final Object lock = new Object();

    public static void startService(Context context) {
        Intent service = new Intent(context,GeofenceService.class);
        context.startService(service);
    }

    public static void stopService(Context context) {
        synchronized (lock) {
            // Running tasks are interrupted and cancelled before the stop request is sent to the
            // service.
            FenceTask.interruptAll();
            GeofenceTask.cancelCurrent();
            Intent serviceIntent = new Intent(context,GeofenceService.class);
            serviceIntent.setAction("com.pririria.geofence.action.STOP_SERVICE");
            context.startService(serviceIntent);
        }
    }

    /**
     * Stores the region (replacing one with the same identify), broadcasts the
     * "insert" status and asks the service to pick it up.
     *
     * @param context
     * @param region
     */
    public static void addRegion(Context context, Region region) {
        synchronized (lock) {
            synchronized (GeofenceDbAdapter.LOCK) {
                // Any task working on the old version of this region is cancelled and its merge
                // interrupted before the stored row changes.
                GeofenceTask.cancelIfCurrent(region.getIdentify().hashCode());
                FenceTask.interruptMerge(region.getIdentify());
                GeofenceDbAdapter db = new GeofenceDbAdapter(context);
                db.openDatabase();
                // Deleting by the identify's hashCode first makes the insert a replacement when
                // the region already exists.
                db.deleteEvent(region.getIdentify().hashCode());
                db.insertRegion(region);
                db.close();
            }

            // The status broadcast and the ADD_REGION intent go out after the database lock is
            // released, but still under the class lock.
            broadcastStatus(context,region.getIdentify(),"insert");
            Intent serviceIntent = new Intent(context,GeofenceService.class);
            serviceIntent.setAction("com.pririria.geofence.action.ADD_REGION");
            context.startService(serviceIntent);
        }
    }

    public static void removeRegion(Context context, String identify) {
        synchronized (lock) {
            int size = 0;
            synchronized (GeofenceDbAdapter.LOCK) {
                GeofenceTask.cancelIfCurrent(identify.hashCode());
                FenceTask.interruptMerge(identify);
                GeofenceDbAdapter db = new GeofenceDbAdapter(context);
                db.openDatabase();
                db.deleteEvent(identify.hashCode());
                // Counts the regions left after the delete; with none left the service is not
                // asked to reload, and no status is broadcast.
                size = db.getAllEvents().size();
                db.close();
            }

            if (size != 0) {
                Intent serviceIntent = new Intent(context, GeofenceService.class);
                serviceIntent.setAction("com.pririria.geofence.action.RELOAD");
                context.startService(serviceIntent);
            }
        }
    }

    public static void clearRegions(Context context) {
        synchronized (lock) {
            synchronized (GeofenceDbAdapter.LOCK) {
                FenceTask.interruptAll();
                GeofenceTask.cancelCurrent();
                // Clearing deletes the whole database file instead of rows, while holding the
                // database lock that the adapter calls here also take.
                File geofenceFile = context.getDatabasePath("hx_geofence.db");
                geofenceFile.delete();
            }
            // Unlike removeRegion, RELOAD is always sent here, even though no regions remain.
            Intent serviceIntent = new Intent(context,GeofenceService.class);
            serviceIntent.setAction("com.pririria.geofence.action.RELOAD");
            context.startService(serviceIntent);
        }
    }

    /**
     * Reads under the database lock only, so it can run while another thread waits on the class
     * lock.
     */
    public static ArrayList getAllRegions(Context context) {
        ArrayList regions = null;

        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter db = new GeofenceDbAdapter(context);
            db.openDatabase();
            regions = db.getAllEvents();
            db.close();
        }

        return regions;
    }

    /**
     * Both count getters return values saved by GeofencePushEngine; nothing is queried here.
     */
    public static long getAllCount(Context context) {
        return GeofencePushEngine.getSavedLidCount(context);
    }

    public static int getCount(Context context) {
        return GeofencePushEngine.getSavedCellCount(context);
    }

	/**
	 * Throws IllegalStateException when the PRIRIRIA_KEY meta-data is missing. That check runs after
	 * the permission, service and receiver checks.
	 */
	public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // The eight permissions are checked in this order, then the service and receiver classes
        // by name.
        ManifestChecker.checkPermission(pm,packageName,"android.permission.INTERNET");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.ACCESS_COARSE_LOCATION");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.ACCESS_NETWORK_STATE");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.ACCESS_WIFI_STATE");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.CHANGE_WIFI_STATE");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.READ_PHONE_STATE");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.WAKE_LOCK");
        ManifestChecker.checkPermission(pm,packageName,"android.permission.RECEIVE_BOOT_COMPLETED");

        ManifestChecker.checkService(context, "com.pririria.geofence.GeofenceService");
        ManifestChecker.checkReceiver(context, "com.pririria.geofence.GeofenceReceiver");

        String keyTag = PriririaUtil.getMetaData(context, "PRIRIRIA_KEY");
        if (keyTag == null) {
            throw new IllegalStateException(String.format("No meta-data '%s' added in AndroidManifest", "PRIRIRIA_KEY"));
        }
	}

    static void ignore(String identify) {

    }

    static void broadcastStatus(Context context, String identify, String status) {
        // The status broadcast carries the identify and a status word, such as "insert" from
        // addRegion.
        Intent intent = new Intent()
            .setAction(Geofence.ACTION_EVENT_STATUS_UPDATED);
        intent.putExtra(Geofence.EXTRA_IDENTIFY,identify);
        intent.putExtra(Geofence.EXTRA_STATUS,status);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Each logging helper opens a StatisticsStore, writes one record and closes it; the three
     * differ only in which add method runs, and logTimedEvent also passes the caller's ts.
     */
    static void logEvent(Context context, String identify, int triggerType, String triggerResult) {
        StatisticsStore store = new StatisticsStore(context);
        store.openStore();
        store.addRecord(identify, triggerType, triggerResult);
        store.closeStore();
    }

    static void logStatusEvent(Context context, String identify, int triggerType, String triggerResult) {
        StatisticsStore store = new StatisticsStore(context);
        store.openStore();
        store.addStatusRecord(identify, triggerType, triggerResult);
        store.closeStore();
    }

    static void logTimedEvent(Context context, String identify, int triggerType, String triggerResult, long ts) {
        StatisticsStore store = new StatisticsStore(context);
        store.openStore();
        store.addTimedRecord(identify, triggerType, triggerResult, ts);
        store.closeStore();
    }

    /**
     * Runs the statistics query between the open and close of its own store.
     */
    public static void getStatistics(Context context) {
        StatisticsStore store = new StatisticsStore(context);
        store.openStore();
        store.queryStatistics();
        store.closeStore();
    }

    public static void clearStatistics(Context context) {
        StatisticsStore.clearAll(context);
    }
}
