/*
 * Robolectric tests drive the location engines through Android shadows and a stub server rule.
 * Cell lists and signal strengths go to the cell engine through the telephony shadow. Scan results
 * reach the Wi-Fi engine through the Wi-Fi shadow and the idled main looper. EngineKeys.checkFlag
 * asks the stub server for a key check, and GpsLocationProvider gets fixes simulated on the
 * location manager shadow. The cell and Wi-Fi engines are shared per process, so clearEngines runs
 * before and after each test, and listeners collect into local lists that are checked once the
 * looper has run.
 */
package com.pririria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pririria.mobilelocus.HxLocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.WifiScanResultBuilder;

import stubserver.EngineRoutes;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationEngineTest {
    /**
     * The stub server records each key check it receives in EngineRoutes.keyChecks, which the key
     * check test filters.
     */
    @Rule public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The engines are one per process; getInstance builds new ones once their context is gone, so no test leaves its own to the next. */
    @Before
    @After
    public void clearEngines() {
        HxCellEngine.getInstance(app).contextRef.clear();
        HxWifiEngine.getInstance(app).contextRef.clear();
    }

    /**
     * Builds a GSM cell on MCC 466, MNC 92, LAC 11200 with the given cell id and an RSSI of -70;
     * registered makes it the serving cell, and unregistered ones come back from the engine as
     * neighbours.
     */
    static CellInfo gsm(int cid, boolean registered) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("466").setMnc("92").setLac(11200).setCid(cid).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build();
    }

    @Test
    public void cellEngineReportsChangedServingCellAndNeighbours() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // An empty list first, so the engine built next has no serving cell and the list below
        // counts as a change.
        phone.setAllCellInfo(new ArrayList<>());
        HxCellEngine engine = HxCellEngine.getInstance(app);
        List<String> told = new ArrayList<>();
        // Each report is kept as its cell id with an n suffix for a neighbour, so the expected
        // list checks both order and kind.
        engine.registerListener(cell -> told.add(cell.getCellID() + (cell.isNeighbroing() ? "n" : "")));

        // Serving 31002 with neighbour 31001: the expected list puts the neighbour report before
        // the serving cell's.
        phone.setAllCellInfo(Arrays.asList(gsm(31002, true), gsm(31001, false)));
        // The same serving cell again: the expected list has no second 31002, so an unchanged
        // serving cell is not reported.
        phone.setAllCellInfo(Arrays.asList(gsm(31002, true)));
        // A new serving cell is reported and becomes the cell the engine returns below.
        phone.setAllCellInfo(Arrays.asList(gsm(31003, true)));

        assertEquals(Arrays.asList("31001n", "31002", "31003"), told);
        assertEquals(31003, engine.getVaildCellifo().getCellID());
        // MCC and MNC come back as ints parsed from the cell's strings "466" and "92".
        assertEquals(466, engine.getMcc());
        assertEquals(92, engine.getMnc());
    }

    @Test
    public void unknownGsmSignalStrengthIsNotToldAsRssi() {
        HxCellEngine engine = HxCellEngine.getInstance(app);
        engine.useCellInfoApi = false; // a phone that reports signal strengths but no cell info list
        List<Integer> told = new ArrayList<>();
        engine.registerRssiListener(cell -> told.add(cell.getRssi()));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength()); // GSM ASU 99: unknown
        // No RSSI report is expected for the unknown strength, and the engine's GSM cell keeps -1.
        assertEquals(List.of(), told);
        assertEquals(-1, engine.gsmCell.getRssi());
    }

    @Test
    public void wifiEngineDeliversScanAsWifiinfo() {
        // The shadow application is granted CHANGE_WIFI_STATE before the engine is asked to scan.
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // One access point seen just now, given with an upper-case BSSID and RSSI -61.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(new WifiScanResultBuilder()
                .setBssid("00:1A:2B:3C:4D:01").setRssi(-61).setTimeSinceSeen(Duration.ZERO).build()));
        List<Wifiinfo[]> scans = new ArrayList<>();
        HxWifiEngine.getInstance(app).registerListener(scans::add, 30000); // scans at once
        // Runs what the scan queued on the main looper, so the listener has been called before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        // The MAC is expected in lower case although the BSSID was given in upper case.
        assertEquals("00:1a:2b:3c:4d:01", scans.get(0)[0].getMac());
        assertEquals(-61, scans.get(0)[0].getRssi());
        // Arrays compare by identity here, so getResult must return the very array handed to the
        // listener.
        assertEquals(scans.get(0), HxWifiEngine.getInstance(app).getResult());
    }

    @Test
    public void periodicWifiListenerAddedWhileScanningGetsRepeatedScans() {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(new WifiScanResultBuilder()
                .setBssid("00:1A:2B:3C:4D:01").setRssi(-61).setTimeSinceSeen(Duration.ZERO).build()));
        // This listener is registered first; the periodic one below joins the engine afterwards.
        HxWifiEngine.getInstance(app).registerListener(scan -> { }, -1); // one scan, no repeats
        shadowOf(Looper.getMainLooper()).idle();
        List<Wifiinfo[]> scans = new ArrayList<>();
        HxWifiEngine.getInstance(app).registerListener(scans::add, 30000);
        // After 30 s of main-looper time, one period of 30000 ms, the periodic listener is
        // expected to hold exactly one scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, scans.size());
    }

    @Test
    public void refusedKeyCheckIsNeitherPassedNorRemembered() {
        int first = EngineKeys.checkFlag(app, "api.geofence.example");
        int second = EngineKeys.checkFlag(app, "api.geofence.example");

        // Not 0 (passed) and not -105 (no key): GeofenceService retries on such a code.
        assertEquals(403, first);
        assertEquals(403, second);
        // Managers that earlier tests left running retry their own check (api.example) now and then.
        List<String> checks = EngineRoutes.keyChecks.stream().filter(c -> c.startsWith("api.geofence.example")).toList();
        assertEquals(2, checks.size());
        // The first request body carries the key as a JSON field named key.
        assertTrue(checks.get(0).contains("\"key\":\"YOUR_PRIRIRIA_KEY\""));
    }

    /** The app (target SDK 22) may add and remove GpsStatus listeners on any phone; Robolectric refuses them above API 30. */
    @Implements(LocationManager.class)
    public static class GpsStatusAllowed extends ShadowLocationManager {
        /**
         * Reports the listener as added without keeping it.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    @Test
    @Config(shadows = GpsStatusAllowed.class)
    public void gpsProviderTurnsFixIntoHxLocation() {
        List<HxLocation> fixes = new ArrayList<>();
        // The listener keeps every value it is given, null included.
        new GpsLocationProvider(app).addListener(fixes::add);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.517);
        fix.setAccuracy(8.6f);
        fix.setSpeed(12f);
        // The simulated fix reaches the provider only once the main looper is idled.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        HxLocation got = fixes.get(0);
        assertEquals(HxLocation.TYPE_SATELLITE, got.getType());
        assertEquals(25.0478, got.getLatitude(), 1e-9);
        assertEquals(121.517, got.getLongitude(), 1e-9);
        // Accuracy 8.6 m is expected as 8, so the horizontal uncertainty is cut to a whole number,
        // not rounded up.
        assertEquals(8, got.getHUncertainty());
        assertEquals(12f, got.getSpeed(), 0f);

        // A copy at latitude 0, timed two seconds after the first fix.
        Location zero = new Location(fix);
        zero.setLatitude(0);
        zero.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(zero);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fixes.size());
        // A fix at latitude 0 is expected to reach the listener as null.
        assertNull(fixes.get(1));
    }

    @Test
    @Config(shadows = GpsStatusAllowed.class)
    public void gpsProviderStopsItsUpdatesAfterAnotherProviderStoppedItsOwn() {
        // Two providers on one location manager, each adding and then removing one listener,
        // interleaved.
        GpsLocationProvider first = new GpsLocationProvider(app), second = new GpsLocationProvider(app);
        HxLocationListener a = fix -> { }, b = fix -> { };
        first.addListener(a);
        second.addListener(b);
        first.removeListener(a);
        second.removeListener(b);
        // No update listener may stay on the shadow manager once both providers have removed
        // theirs.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
