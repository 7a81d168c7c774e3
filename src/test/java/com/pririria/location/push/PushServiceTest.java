/*
 * Robolectric tests run PushService against a stub server that serves push events and records
 * checks, feedback, comet hooks and analytics uploads. startOnCell puts the phone on a GSM cell,
 * has the cell engine read it, registers a LocalBroadcastManager receiver for EVENT_TRIGGERED and
 * creates the service. Each delivered intent is kept in order and read back as EVENT_ID values.
 * await idles the main looper and polls; settle drains the OfflinePushEngine checker's handler
 * looper, then its scheduler, then the main looper before asserts. The checker is read from
 * PushEngine by reflection, and stop unregisters the receiver and destroys the service after each
 * test.
 */
package com.pririria.location.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.pririria.engine.HxCellEngine;
import com.pririria.util.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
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

import stubserver.PushRoutes;
import stubserver.StubServer;
import stubserver.StubServerRule;

/** PushService on a device in a cell of data/cells.csv, against the push events of data/push-events.csv. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushServiceTest {
    /**
     * Action of the alarm intent that two tests send by hand.
     */
    private static final String CHECK_ALIVE = "com.pririria.location.push.action.CHECK_ALIVE";

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so a reader walking the list never meets a concurrent add.
     */
    private final List<Intent> delivered = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            delivered.add(intent);
        }
    };
    private ServiceController<PushService> service;

    /** The device is registered on cell 466/92/lac/cid; the cell engine has read it. */
    private void moveToCell(int lac, int cid) {
        CellInfo cell = CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("466").setMnc("92").setLac(lac).setCid(cid).build()).build();
        shadowOf(context.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(cell));
        // Makes the engine read the phone again now, not at its next update.
        HxCellEngine.getInstance(context).initCellinfo();
    }

    private void startOnCell(int lac, int cid) {
        moveToCell(lac, cid);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.pririria.location.push.EVENT_TRIGGERED"));
        // create runs onCreate, which the tests expect to start the first check without any start
        // command.
        service = Robolectric.buildService(PushService.class).create();
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // service is null when a test never called startOnCell, as in
        // restartedCheckerFollowsTheCellAgain.
        if (service != null)
            service.destroy();
    }

    private List<String> deliveredIds() {
        List<String> ids = new ArrayList<>();
        for (Intent intent : delivered)
            ids.add(intent.getStringExtra("EVENT_ID"));
        return ids;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 300 rounds of 100 ms, about 30 s, and then fails through the final
        // assert.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private OfflinePushEngine checker() throws Exception {
        Field field = PushEngine.class.getDeclaredField("checker");
        field.setAccessible(true);
        // checker is a private field of the service's PushEngine, read by reflection.
        return (OfflinePushEngine) field.get(service.get().engine);
    }

    /** Lets the checker's worker thread, then its trigger scheduler, then the main looper run what they were given. */
    private void settle() throws Exception {
        OfflinePushEngine checker = checker();
        shadowOf(checker.handler.getLooper()).idle();
        // get blocks until the scheduler has run an empty task submitted after what it already
        // held.
        checker.scheduler.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activeEventOfTheDevicesCellIsDeliveredOnce() throws Exception {
        startOnCell(11200, 31001);
        await(() -> !delivered.isEmpty());
        // EVENT_CONTENT is JSON; event 101 carries act_id A101.
        assertEquals("A101", new JSONObject(delivered.get(0).getStringExtra("EVENT_CONTENT")).getString("act_id"));

        // Counts checks before the manual CHECK_ALIVE start, then waits for the server to see one
        // more.
        int checks = PushRoutes.checks.size();
        service.withIntent(new Intent(CHECK_ALIVE)).startCommand(0, 2);
        await(() -> PushRoutes.checks.size() > checks);
        settle();
        // The second check must not deliver 101 again, and the server gets exactly one feedback
        // for it.
        assertEquals(List.of("101"), deliveredIds());
        assertEquals(List.of("101"), PushRoutes.feedback);
    }

    @Test
    public void eventOfAnotherCellIsNotDelivered() throws Exception {
        // Cell 31002 is expected to match event 104 only.
        startOnCell(11200, 31002);
        await(() -> !delivered.isEmpty());
        settle();
        assertEquals(List.of("104"), deliveredIds());
    }

    @Test
    public void eventOfANewLacIsDeliveredOnArrival() throws Exception {
        startOnCell(11200, 31001);
        await(() -> !delivered.isEmpty());
        // Moving into LAC 11210 brings event 102, after 101 from the first cell.
        moveToCell(11210, 31104);
        settle();
        assertEquals(List.of("101", "102"), deliveredIds());
    }

    @Test
    public void deliveredEventLeavesTheLongerIdsThatHoldItsId() throws Exception {
        // Event 10 on cell 31002, as a row in the stub server's event CSV format.
        PushRoutes.putEvent("10,1577836800,4102444800,coupon,C10,Bus terminal coffee coupon,466,92,11200,31002,");
        startOnCell(11200, 31002);
        await(() -> deliveredIds().contains("10"));
        moveToCell(11200, 31001);
        settle();
        // Event 101's id contains "10"; delivering 10 must not drop it, so the order is 104, 10,
        // then 101 after the move.
        assertEquals(List.of("104", "10", "101"), deliveredIds());
    }

    @Test
    public void failedDownloadKeepsTheDatabaseArchive() throws Exception {
        startOnCell(11200, 31001);
        await(() -> !delivered.isEmpty());
        File archive = context.getFileStreamPath("db.zip");
        long size = archive.length();
        // A missing archive must return false and leave db.zip as it was, same size and not empty.
        assertFalse(checker().downloadDatabase(StubServer.url("/push/db_missing.zip")));
        assertEquals(size, archive.length());
        assertTrue(size > 0);
    }

    @Test
    public void restartedCheckerFollowsTheCellAgain() throws Exception {
        moveToCell(11200, 31001);
        // A checker built apart from any service, with a listener that ignores events and the
        // stub's check and feedback URLs.
        OfflinePushEngine checker = new OfflinePushEngine(context, (id, msg) -> { }, StubServer.url("/push/offpush_check"), StubServer.url("/push/offpush_feedback"));
        checker.start();
        // Start, stop, start again: after the second start the checker must still follow cell
        // changes.
        checker.stop();
        checker.start();
        moveToCell(11210, 31104);
        // Idles only the checker's handler looper, where the cell change is expected to land.
        shadowOf(checker.handler.getLooper()).idle();
        assertEquals(11210, checker.lac);
        checker.stop();
    }

    @Test
    public void cometPushOfChangedEventsMakesTheEngineCheckAgain() throws Exception {
        startOnCell(11200, 31001);
        // Waits for a delivery and a comet hook; the hooks must be the pids the server handed out,
        // in its map's value order.
        await(() -> !delivered.isEmpty() && !PushRoutes.hooks.isEmpty());
        assertEquals(new ArrayList<>(PushRoutes.pids.values()), PushRoutes.hooks);

        // Adding event 105 on the device's cell at the server must reach the device through the
        // push, with no CHECK_ALIVE sent.
        PushRoutes.putEvent("105,1577836800,4102444800,coupon,C105,Station bakery coupon,466,92,11200,31001,");
        await(() -> delivered.size() == 2);
        assertEquals(List.of("101", "105"), deliveredIds());
    }

    @Test
    public void deliveredAdEventIsUploadedToAnaAdd() throws Exception {
        startOnCell(11200, 31001);
        await(() -> !delivered.isEmpty());

        // the CHECK_ALIVE alarm that the engine set goes off until the saved event is uploaded
        PendingIntent alive = null;
        // Finds the alarm whose saved intent has the CHECK_ALIVE action; with several, the last
        // one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (CHECK_ALIVE.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alive = alarm.operation;
        // Effectively final copy for the lambda.
        PendingIntent alarm = alive;
        await(() -> {
            try {
                // Sends the alarm again each round until the analytics route holds an upload.
                alarm.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            return !PushRoutes.analytics.isEmpty();
        });
        Map<String, String> sent = PushRoutes.analytics.get(0);
        // The report is a nested array; the first row of its first group is checked.
        JSONObject row = new JSONObject(sent.get("json")).getJSONArray("report").getJSONArray(0).getJSONObject(0);
        assertEquals("GetPushAd", row.getString("event_id"));
        assertEquals("A101", row.getString("value"));
        // ci is expected to be the serving cell id, 31001.
        assertEquals("31001", sent.get("ci"));
    }
}
