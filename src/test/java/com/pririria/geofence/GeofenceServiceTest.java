/*
 * Robolectric tests run GeofenceService against a stub server. Before each test the shared cell
 * engine is reset, the phone is put on a serving cell, ACTION_EVENT_TRIGGERED broadcasts are
 * recorded through LocalBroadcastManager, and the service is created and its start task run.
 * runUntil then plays the system by hand: it fires due one-shot alarms, passes started intents to
 * onStartCommand and idles the main looper until a condition holds or the timeout fails the test.
 * Some tests reach FenceTask's running tasks and the fence manager's handler thread directly. The
 * database test holds GeofenceDbAdapter.LOCK while it works.
 */
package com.pririria.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pririria.engine.HxCellEngine;
import com.pririria.util.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import stubserver.GeofenceRoutes;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeofenceServiceTest {
    /**
     * GeofenceRoutes keeps the trigger reports the server receives, which the first test reads.
     */
    @Rule public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ACTION_EVENT_TRIGGERED intent received during a test, in arrival order; triggered
     * searches it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<GeofenceService> controller;
    private GeofenceService service;

    @Before
    public void startService() throws Exception {
        // the cell engine is one per process: each test starts from none, on its own phone
        Field instance = HxCellEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance set to null, the next getInstance builds a new engine for this
        // test's phone.
        instance.set(null, null);
        // The serving cell is set before the service exists, so its engine starts on cell 31001.
        servingCell(31001);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Geofence.ACTION_EVENT_TRIGGERED));
        // create runs onCreate only; start commands are handed over later by runUntil.
        controller = Robolectric.buildService(GeofenceService.class).create();
        service = controller.get();
        // the key check refuses here and keeps retrying: the engine is started by its own start task
        new ServiceStartTask(service).run();
    }

    @After
    public void stopService() throws Exception {
        // the engine and its thread first, so that no task it started picks up another region afterwards
        service.fenceManager.stop();
        // join blocks until the engine's handler thread has ended, so none of its work overlaps
        // the next test.
        service.fenceManager.handler.getLooper().getThread().join();
        Geofence.stopService(app);
        controller.destroy();
    }

    /** The registered GSM cell of LAC 11200 with this id (stubs/server/data/cells.csv). */
    private void servingCell(int cid) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("466").setMnc("92").setLac(11200).setCid(cid).build())
                .build()));
        // the engine reads the phone again and tells its listeners when the serving cell changed
        HxCellEngine.getInstance(app).initCellinfo();
    }

    /** Plays the system until done: hands the service each intent started for it and each alarm due. */
    private void runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        // Shadow of the service's AlarmManager, read again on every round.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        // Wall-clock deadline; each round checks it before any work, so a condition never met
        // fails with "timed out".
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Only one-shot alarms (interval 0) already due are fired; repeating alarms such
                // as the 240000 ms one are left to fireCheckAlive.
                if (alarm.interval == 0 && alarm.triggerAtTime <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            // Drains every service start the shadow application recorded, passing each to
            // onStartCommand with start id 1.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(intent, 0, 1);
            }
            // Idles the main looper, then sleeps 50 ms so the service's other threads and the stub
            // server get time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Returns the first recorded broadcast whose id extra equals identify and whose fence extra
     * equals fence, or null; a missing fence extra reads as 0.
     */
    private Intent triggered(String identify, int fence) {
        for (Intent intent : broadcasts) {
            if (identify.equals(intent.getStringExtra("id")) && intent.getIntExtra("fence", 0) == fence) {
                return intent;
            }
        }
        return null;
    }

    /** Takes the exit merge that the entered region's TriggerOutTask queued out of its scheduler, if queued yet. */
    private static Runnable queuedExitMerge() throws Exception {
        // runningTasks is a static map in FenceTask, read by reflection.
        Field field = FenceTask.class.getDeclaredField("runningTasks");
        field.setAccessible(true);
        Map<?, ?> tasks = (Map<?, ?>) field.get(null);
        // The walk holds the map's monitor, so code that locks the same map waits until it ends.
        synchronized (tasks) {
            for (Object task : tasks.values()) {
                if (task instanceof TriggerOutTask) {
                    // The task's scheduler is cast to ScheduledThreadPoolExecutor to reach its
                    // queue of delayed work.
                    BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) ((FenceTask) task).scheduler).getQueue();
                    for (Runnable merge : queue) {
                        // true means this call took the merge out, so the scheduler will no longer
                        // run it; the test runs it itself without the delay.
                        if (queue.remove(merge)) {
                            return merge;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void fireCheckAlive() {
        // Fires every alarm that repeats each 240000 ms (four minutes) at once, without waiting
        // for its time.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval == 240000L) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    @Test
    public void regionFetchesItsStageFilesThenEntersAndLeavesByServingCell() throws Exception {
        // Start one minute ago and expiry one hour ahead, so the region is active now; both are
        // expected back unchanged on the enter broadcast.
        long start = System.currentTimeMillis() - 60000, expiry = System.currentTimeMillis() + 3600000;
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "station", start, expiry, 0));

        // Fence code 1 is the enter; with no location fix given, its expected tag is cell.
        runUntil(() -> triggered("station", 1) != null, 60000);
        Intent enter = triggered("station", 1);
        assertEquals("cell", enter.getStringExtra("tag"));
        assertEquals(start, enter.getLongExtra("starting_ts", 0));
        assertEquals(expiry, enter.getLongExtra("expiring_ts", 0));

        // cell 31003 lies outside the region: the exit data, whose merge waits 60 s after the enter, holds it
        servingCell(31003);
        // A one-element array lets the lambda hand the merge it took back to the test.
        Runnable[] exitMerge = new Runnable[1];
        runUntil(() -> (exitMerge[0] = queuedExitMerge()) != null, 20000);
        // Runs the merge on the test thread now instead of after its 60 s delay.
        exitMerge[0].run();
        // Fence code 2 is the exit.
        runUntil(() -> triggered("station", 2) != null, 20000);
        assertEquals("cell", triggered("station", 2).getStringExtra("tag"));
        // The server must get both reports, the enter with in=1 first, then the exit with in=2.
        runUntil(() -> GeofenceRoutes.triggers.size() == 2, 20000);
        JSONObject in = GeofenceRoutes.triggers.get(0), out = GeofenceRoutes.triggers.get(1);
        assertEquals("station", in.getString("fence_id"));
        assertEquals(1, in.getInt("in"));
        assertEquals(2, out.getInt("in"));
        // After its exit the region is expected gone from the stored regions.
        assertTrue(Geofence.getAllRegions(app).isEmpty());
    }

    @Test
    public void freshLocationInsideRegionEnters() throws Exception {
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "station", -1, -1, 1));
        // A network fix about 170 m from the centre, inside the 500 radius.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.0490);
        fix.setLongitude(121.5180);
        // Timed now so the fix is fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        // The four-minute alarm wakes the service, which is expected to read the last known fix
        // and enter with tag loc.
        fireCheckAlive();
        runUntil(() -> triggered("station", 1) != null, 30000);
        assertEquals("loc", triggered("station", 1).getStringExtra("tag"));
    }

    @Test
    public void freshLocationInsideRegionEntersWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // German defaults write 25.049 as 25,049; finally restores the old locale for the other
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            freshLocationInsideRegionEnters();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void regionAddRequestTellsItsListenerTheDownloadPath() {
        String[] told = new String[1];
        RegionAddRequest request = new RegionAddRequest(app, 25.0478, 121.5170, 500, true);
        request.setRegionAddListener(new RegionAddListener() {
            @Override
            public void onFailure(int errorCode) {
                told[0] = "failure " + errorCode;
            }

            @Override
            public void onReady(String downloadUrl, int timeout) {
                told[0] = downloadUrl;
            }
        });
        // run is called on the test thread, so the listener has answered before the assert.
        request.run();
        // told is also the assert message, so a failure code shows when the path is missing.
        assertTrue(told[0], told[0].contains("/fence/d/"));
    }

    /** Event ids are the identifies' hash codes: a is 97 and b 98, da is 3197 and db 3198. */
    @Test
    public void removingOrConsumingAnEventKeepsTheOtherIdsOfItsMacs() {
        // Holds the adapter's lock around open, writes and close.
        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter db = new GeofenceDbAdapter(app);
            db.openDatabase();
            for (String identify : List.of("a", "da", "b", "db")) {
                db.insertEvent(25.0478, 121.5170, 500, identify, -1, -1, 0);
                // All four events share one MAC, so before the removals it maps to ids 97, 3197,
                // 98 and 3198.
                db.updateMacs(new ArrayList<>(List.of("0a:0b:0c:0d:0e:0f")), identify.hashCode());
            }
            // Deleting a (97) and consuming b (98) must leave 3197 and 3198 on the MAC, though
            // their text ends with 97 and 98.
            db.deleteEvent("a".hashCode());
            db.consumeEvent("b".hashCode());
            assertEquals(Set.of("3197", "3198"), db.getEventIdsByMacs(new String[] {"0a:0b:0c:0d:0e:0f"}));
            db.close();
        }
    }

    @Test
    public void removeRegionReloadsOnlyWhileRegionsRemainAndClearRegionsDropsAll() throws Exception {
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "a", -1, -1, 0));
        Geofence.addRegion(app, new Region(25.0338, 121.5099, 500, "b", -1, -1, 0));
        // Drops the starts the two adds caused, so only the removals' starts are checked.
        shadowOf(app).clearStartedServices();

        Geofence.removeRegion(app, "a");
        assertEquals("b", ((Region) Geofence.getAllRegions(app).get(0)).getIdentify());
        assertEquals(1, Geofence.getAllRegions(app).size());
        // Removing a while b remains starts the service with the RELOAD action.
        assertEquals("com.pririria.geofence.action.RELOAD", shadowOf(app).getNextStartedService().getAction());
        Geofence.removeRegion(app, "b");
        // Removing the last region starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "a", -1, -1, 0));
        // clearRegions empties the store, however many regions were added.
        Geofence.clearRegions(app);
        assertTrue(Geofence.getAllRegions(app).isEmpty());
    }

    @Test
    public void expiredRegionIsDroppedWhileOneWithoutExpiryStays() throws Exception {
        long now = System.currentTimeMillis();
        // Expiry one second ago, -1 for none, and one hour ahead.
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "past", -1, now - 1000, 0));
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "never", -1, -1, 0));
        Geofence.addRegion(app, new Region(25.0478, 121.5170, 500, "later", -1, now + 3600000, 0));

        fireCheckAlive();
        // Waits until any region is gone; the check below shows it was the expired one.
        runUntil(() -> Geofence.getAllRegions(app).size() < 3, 20000);
        List<String> left = new ArrayList<>();
        for (Object region : Geofence.getAllRegions(app)) {
            left.add(((Region) region).getIdentify());
        }
        // Sorted so the assert does not depend on the stored order.
        Collections.sort(left);
        assertEquals(List.of("later", "never"), left);
    }
}
