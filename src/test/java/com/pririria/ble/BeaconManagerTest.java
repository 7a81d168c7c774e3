/*
 * Tests the BeaconManager singleton with Bluetooth LE enabled in Robolectric's adapter shadow.
 * setUp clears the static instance by reflection, so each call builds a fresh manager that loads
 * stored beacons again. see() builds one advertisement and hands it to every registered LE scan
 * callback, and the manager's listener records the identify strings it reports. Stored beacons,
 * time windows, signal strength and per-beacon listeners are each checked for when and how often
 * they trigger.
 */
package com.pririria.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconManagerTest {
    static final String SHOP = "B9407F30-F5F8-466E-AFF9-25556B57FE6D", REF = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Rule public StubServerRule server = new StubServerRule();

    Application app;
    BluetoothAdapter adapter;
    BeaconManager manager;
    final List<String> triggered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes getInstance build a new manager, which also lets a test
        // call setUp() again to act as a restart.
        Field instance = BeaconManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = BeaconManager.getInstance(app);
        manager.setListener(info -> triggered.add(info.getIdentify()));
    }

    /** Lets the scanner's worker run its start task, then hands it one advert. */
    void see(String uuid, int major, int minor, int rssi) {
        // Idling the scanner handler's looper runs its queued start task, so a scan callback is
        // registered before the advert is sent.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof ConnectionStateReceiver)
                shadowOf(((ConnectionStateReceiver) w.broadcastReceiver).scanner.handler.getLooper()).idle();
        byte[] advert = new byte[30];
        advert[0] = 2; advert[1] = 1; advert[2] = 6; advert[3] = 26; advert[4] = (byte) 0xFF; advert[5] = 0x4C;
        advert[7] = 2; advert[8] = 0x15;
        String hex = uuid.replace("-", "");
        // The UUID's 32 hex digits become 16 bytes at offsets 9 to 24.
        for (int i = 0; i < 16; i++) advert[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor take two bytes each, high byte first: major 1 gives 0x00 then 0x01.
        advert[25] = (byte) (major >> 8); advert[26] = (byte) major; advert[27] = (byte) (minor >> 8); advert[28] = (byte) minor;
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, advert);
    }

    @Test
    public void closeStoredBeaconTriggersOnce() {
        manager.addBeacon(new BeaconInfo("shop", SHOP, 1, 2, 10, 1));
        // The same beacon heard twice must trigger only once.
        see(SHOP, 1, 2, -45);
        see(SHOP, 1, 2, -45);
        assertEquals(List.of("shop"), triggered);
    }

    @Test
    public void twoTimeLimitedStoredBeaconsEachTriggerWhenHeard() {
        for (BeaconInfo info : List.of(new BeaconInfo("aisle", SHOP, 1, 2, 10, 1), new BeaconInfo("counter", SHOP, 1, 3, 10, 1))) {
            // The window runs from a minute ago to an hour ahead, so the current time falls inside
            // it.
            info.setStartTs(System.currentTimeMillis() - 60000);
            info.setEndTs(System.currentTimeMillis() + 3600000);
            manager.addBeacon(info);
        }
        see(SHOP, 1, 3, -45);
        see(SHOP, 1, 2, -45);
        // Triggers follow the order the beacons are heard, not the order they were added.
        assertEquals(List.of("counter", "aisle"), triggered);
    }

    @Test
    public void timeLimitedBeaconStoredBeforeARestartTriggers() throws Exception {
        BeaconInfo aisle = new BeaconInfo("aisle", SHOP, 1, 2, 10, 1);
        aisle.setStartTs(System.currentTimeMillis() - 60000);
        aisle.setEndTs(System.currentTimeMillis() + 3600000);
        // The beacon is saved straight to storage, and setUp() then builds a new manager that must
        // load it; the advert's minor 2 matches only aisle.
        new BeaconStorage(app).save(aisle);
        setUp();
        manager.addBeacon(new BeaconInfo("shop", SHOP, 1, 3, 10, 1));
        see(SHOP, 1, 2, -45);
        assertEquals(List.of("aisle"), triggered);
    }

    @Test
    public void weakStoredBeaconDoesNotTrigger() throws Exception {
        // Every live RefreshThread is joined, so none is still running when recording starts.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof RefreshThread) t.join();
        manager.startRecord();
        manager.addBeacon(new BeaconInfo("shop", SHOP, 1, 2, 10, 1));
        // The other UUID is heard at -60 during recording; the stored beacon then heard at -85
        // must not trigger.
        see(REF, 100, 1, -60);
        see(SHOP, 1, 2, -85);
        assertFalse(triggered.contains("shop"));
    }

    @Test
    public void beaconListenerIsCalledOnce() {
        List<String> seen = new ArrayList<>();
        // A listener bound to one beacon; two adverts must still give one call.
        manager.addBeaconListener(new BeaconInfo("door", SHOP, 1, 4, 10, 2), info -> seen.add(info.getIdentify()));
        see(SHOP, 1, 4, -70);
        see(SHOP, 1, 4, -70);
        assertEquals(List.of("door"), seen);
    }
}
