/*
 * Tests the location manager under Robolectric against the local server that StubServerRule runs
 * for each test. Each test first clears the per-process singletons by reflection, then feeds fake
 * cell or wifi data through Robolectric shadows. The manager is started by running StartupTask
 * directly, and results from worker threads are awaited by polling. The main looper is then
 * advanced so the pending rescan timer ends the batch, and the test checks what reached the
 * registered listener.
 */
package com.pririria.mobilelocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxLocation;
import com.pririria.engine.HxWifiEngine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import org.json.JSONObject;

import stubserver.EngineRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileLocusManagerTest {
    /**
     * Each test starts with a freshly started server; the cell test also stops it and starts it
     * again partway through.
     */
    @Rule public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every HxLocation the manager passes to its registered listener, in order; the tests assert
     * on its size and first entry.
     */
    private final List<HxLocation> heard = new ArrayList<>();

    /** The manager, its locators and the engines are one per process; each test starts from none. */
    @Before
    public void clearSingletons() throws Exception {
        // Sets the static field named instance to null in each class; without this, a singleton
        // built in an earlier test, with its scheduler and state, would carry over into the next
        // test.
        for (Class<?> c : new Class<?>[] {HxCellEngine.class, HxWifiEngine.class, CellLocator.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The manager's instance field is reached directly from this package, so it needs no
        // reflection.
        MobileLocusManager.instance = null;
    }

    /** The key check refuses, so the manager is started as a passed check would start it. */
    private MobileLocusManager startBehindKeyCheck() {
        // getInstance builds a fresh manager because clearSingletons has run; the listener is
        // registered before startup so that no location is missed.
        MobileLocusManager manager = MobileLocusManager.getInstance(app);
        manager.registerLocationListener(heard::add);
        // Runs StartupTask on the test thread rather than through the manager's scheduler.
        new StartupTask(manager).run();
        return manager;
    }

    /** Waits for the lookups on the worker threads and the batch timer they set, then lets it run. */
    private static void awaitThenEndBatch(MobileLocusManager manager, Callable<Boolean> done) throws Exception {
        // Ready means the caller's condition holds and the wifi locator's handler still has a
        // pending rescanTask, which is the timer the batch waits on.
        Callable<Boolean> batched = () -> done.call() && manager.wifiLocator.handler.hasCallbacks(manager.wifiLocator.rescanTask);
        // Polls every 50 ms up to 200 times, about 10 s, then asserts instead of hanging.
        for (int i = 0; i < 200 && !batched.call(); i++) Thread.sleep(50);
        assertTrue(batched.call());
        // Advancing the main looper by 1 s runs the pending rescanTask; after that the tests
        // expect the location to have reached the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cellLookupReachesListenerAsHxLocationAlsoAfterAFailedOne() throws Exception {
        // One registered GSM cell (MCC 466, MNC 92, LAC 11200, CID 31001) that the server is
        // expected to resolve once it is running again.
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(CellInfoGsmBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("466").setMnc("92").setLac(11200).setCid(31001).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build()));
        StubServer.stop(); // the first lookups fail
        MobileLocusManager manager = startBehindKeyCheck();
        Field scheduler = CellLocator.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        // Reads CellLocator's private scheduler so the test can tell when the failed lookups have
        // finished.
        ScheduledThreadPoolExecutor lookups = (ScheduledThreadPoolExecutor) scheduler.get(CellLocator.getInstance(app));
        // Waits until every submitted task has completed, for up to about 10 s, before restarting
        // the server; a lookup still running after the restart could succeed and hide whether the
        // failures were cached.
        for (int i = 0; i < 200 && lookups.getCompletedTaskCount() < lookups.getTaskCount(); i++) Thread.sleep(50);
        StubServer.start();

        // 8 s later the same cell is looked up again: the failed lookups were not cached.
        Field lastRequest = CellLocator.class.getDeclaredField("lastRequestTime");
        lastRequest.setAccessible(true);
        // The field is set directly, without sleeping, so the locator sees the last request as
        // 8000 ms old.
        lastRequest.setLong(CellLocator.getInstance(app), System.currentTimeMillis() - 8000);
        // Triggers the lookup by hand with the engine's current valid cell list.
        CellLocator.getInstance(app).checkCellinfo(HxCellEngine.getInstance(app).getVaildCellifo());
        // The cell result is awaited as the single sample in the wifi locator's batch.
        awaitThenEndBatch(manager, () -> manager.wifiLocator.getSamples().size() == 1);

        // Exactly one location is heard, so the failed lookups delivered nothing to the listener.
        assertEquals(1, heard.size());
        assertEquals(25.04780, heard.get(0).getLatitude(), 1e-6);
        assertEquals(121.51700, heard.get(0).getLongitude(), 1e-6);
        assertEquals(400, heard.get(0).getHUncertainty());
        // The delivered location is also the one the manager reports as current.
        assertEquals(heard.get(0), manager.getCurrentLocation());
    }

    @Test
    public void wifiScanOfKnownAccessPointsIsAggregatedIntoOneLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // Four results, all just seen: three access points the server is expected to know and one,
        // 00:99:99:99:99:99, that it does not know.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setBssid("00:1a:2b:3c:4d:01").setRssi(-55).setTimeSinceSeen(Duration.ZERO).build(),
                new WifiScanResultBuilder().setBssid("00:1a:2b:3c:4d:02").setRssi(-60).setTimeSinceSeen(Duration.ZERO).build(),
                new WifiScanResultBuilder().setBssid("00:1a:2b:3c:4d:03").setRssi(-70).setTimeSinceSeen(Duration.ZERO).build(),
                new WifiScanResultBuilder().setBssid("00:99:99:99:99:99").setRssi(-50).setTimeSinceSeen(Duration.ZERO).build()));
        MobileLocusManager manager = startBehindKeyCheck();
        shadowOf(Looper.getMainLooper()).idle(); // the scan results arrive

        // Waits for three samples, one for each known access point, and four cache entries, one
        // for each BSSID including the unknown one.
        awaitThenEndBatch(manager, () -> manager.wifiLocator.getSamples().size() == 3 && manager.wifiLocator.wifiCache.size() == 4);

        // The unknown access point is cached as giving no location; the three known ones are averaged.
        assertEquals(1, heard.size());
        assertEquals(HxLocation.TYPE_NETWORK, heard.get(0).getType());
        // Worked: the latitudes sum to 75.1397, so the mean is 25.0465667; the longitudes sum to
        // 364.5573, so the mean is 121.5191. The weights are equal, so the RSSI values -55, -60
        // and -70 do not shift the mean.
        assertEquals((25.04770 + 25.04790 + 25.04410) / 3, heard.get(0).getLatitude(), 1e-6);
        assertEquals((121.51720 + 121.51680 + 121.52330) / 3, heard.get(0).getLongitude(), 1e-6);
        // Integer division: 125 / 3 gives 41.
        assertEquals((40 + 35 + 50) / 3, heard.get(0).getHUncertainty());
    }

    @Test
    public void refusedKeyCheckLeavesManagerUnstartedAndRetriesLater() throws Exception {
        // StartupTask is not run here, so startup is left to the manager's own scheduler.
        MobileLocusManager manager = MobileLocusManager.getInstance(app);
        manager.registerLocationListener(heard::add);
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) manager.scheduler;

        // StartTask runs the check; on the refusal a DelayedStartTask waits for the next try.
        for (int i = 0; i < 200 && scheduler.getCompletedTaskCount() == 0; i++) Thread.sleep(50);
        // The queue holds only tasks that have not yet run, so a size of 1 means the retry is
        // pending and nothing else was scheduled.
        assertEquals(1, scheduler.getQueue().size());
        assertFalse(manager.verified.get());
        shadowOf(Looper.getMainLooper()).idle(); // a passed check would start the manager here
        // No location updates were requested from LocationManager, so the manager never started.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void networkFixIsCollectedAndUploaded() throws Exception {
        MobileLocusManager manager = MobileLocusManager.getInstance(app);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.0421);
        fix.setLongitude(121.5198);
        fix.setAccuracy(30);
        // The fix is passed in directly, as LocationManager would deliver it; this test runs no
        // StartupTask.
        manager.onLocationChanged(fix);
        // Running CollectTask here starts the upload of the collected fix; the server records each
        // upload body in EngineRoutes.uploads.
        new CollectTask(manager).run();

        // The upload completes on another thread, so the test polls for up to about 10 s.
        for (int i = 0; i < 200 && EngineRoutes.uploads.isEmpty(); i++) Thread.sleep(50);
        // The upload body holds its samples in the array "s"; each sample carries latitude in "a",
        // longitude in "o" and accuracy in "A".
        JSONObject sample = EngineRoutes.uploads.get(0).getJSONArray("s").getJSONObject(0);
        assertEquals(25.0421, sample.getDouble("a"), 1e-9);
        assertEquals(121.5198, sample.getDouble("o"), 1e-9);
        assertEquals(30, sample.getInt("A"));
        // A fix from the network provider becomes the current location with type TYPE_GOOGLE.
        assertEquals(HxLocation.TYPE_GOOGLE, manager.getCurrentLocation().getType());
    }
}
