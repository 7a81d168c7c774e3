/*
 * Robolectric tests of HandReport against the stub server. open() stores country 466 and uid u1,
 * then starts the screen at a fixed point with typeId 3. Each test then presses the map or types
 * an address and clicks a button, letting Screens.run pass between steps, before checking the
 * server, the banner or a toast.
 */
package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.trap.EvoPoi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class HandReportTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** A long press on the map marks the point; the send button reports police there. */
    @Test
    public void sendsReportForLongPressedPoint() throws Exception {
        HandReport screen = open();
        MapView map = screen.findViewById(R.id.mapview);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the touch stays held through
        // Screens.run(1000) and can count as a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        Screens.run(1000);
        // The same pixel, converted back through the map's projection, gives the point the press
        // marked, which is then used to query the server.
        GeoPoint pressed = map.getProjection().fromPixels(100, 200);
        View send = screen.findViewById(R.id.sent_report);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Screens.run(2000);
        // E6 values are microdegrees, so for example 25047760 / 1E6 = 25.04776; type 3 matches the
        // typeId the screen was opened with.
        EvoPoi[] police = EVO_request.getNearBy("u1", "466", pressed.getLatitudeE6() / 1E6, pressed.getLongitudeE6() / 1E6, 3, 10, 15, 0);
        assertEquals(1, police.length);
    }

    /** A report that succeeds after one that failed shows the success banner. */
    @Test
    public void successAfterFailureShowsSuccess() throws Exception {
        HandReport screen = open();
        long t = SystemClock.uptimeMillis();
        ((MapView) screen.findViewById(R.id.mapview)).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        Screens.run(1000);
        // The first send runs with the server down and fails; the second, after the restart, must
        // replace whatever the failure showed.
        StubServer.stop();
        screen.findViewById(R.id.sent_report).performClick();
        Screens.run(2000);
        StubServer.start();
        screen.findViewById(R.id.sent_report).performClick();
        Screens.run(2000);
        assertEquals("Report sent, thank you", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
    }

    /** An address search that cannot reach the geocoder says so and leaves the search button usable. */
    @Test
    public void searchOfflineReleasesButton() throws Exception {
        HandReport screen = open();
        // Stopped before the search so the address lookup cannot reach the server.
        StubServer.stop();
        ((EditText) screen.findViewById(R.id.add)).setText("Taipei 101");
        screen.findViewById(R.id.btn_AddSearch).performClick();
        Screens.run(1000);
        // Checked after the failed lookup, so the button is usable for another search.
        assertTrue(screen.findViewById(R.id.btn_AddSearch).isEnabled());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }

    /** The police report screen around the start point. */
    private static HandReport open() throws Exception {
        // Country and uid are saved before the activity is built, so the screen can read them
        // during setup.
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), "466");
        MyPreferenceEvo.saveUid(RuntimeEnvironment.getApplication(), "u1");
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706).putExtra("typeId", 3);
        HandReport screen = Robolectric.buildActivity(HandReport.class, intent).setup().get();
        Screens.run(500);
        return screen;
    }
}
