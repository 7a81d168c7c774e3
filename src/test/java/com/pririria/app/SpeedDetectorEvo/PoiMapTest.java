/*
 * Robolectric tests of two map screens against the stub server, both opened with country 466 and a
 * start point in the extras. PoiMap is checked for its marker count and its brand filter dialog.
 * Road_info_Google_Place is checked for its markers, a tap at one marker's position, and its wait
 * dialog when the server is down.
 */
package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PoiMapTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The first category, gas stations, shows the three of pois.csv; unticking one brand in the filter leaves the other brand's two. */
    @Test
    public void listsGasStationsAndFiltersByBrand() throws Exception {
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), "466");
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706);
        PoiMap screen = Robolectric.buildActivity(PoiMap.class, intent).setup().get();
        Screens.run(2000);
        assertEquals(3, Screens.markers(screen));

        // Clicking the spinner opens the brand filter as an alert dialog; item 1 is checked to be
        // East Fuel before it is clicked to untick it.
        screen.findViewById(R.id.spinner_filter).performClick();
        Screens.run(100);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("East Fuel", filter.getListView().getItemAtPosition(1));
        filter.getListView().performItemClick(filter.getListView().getChildAt(1), 1, 1);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.run(200);
        // With East Fuel unticked, two markers remain and the spinner shows the remaining brand,
        // North Fuel.
        assertEquals(2, Screens.markers(screen));
        assertEquals("North Fuel", ((Spinner) screen.findViewById(R.id.spinner_filter)).getSelectedItem());
    }

    /** The place screen, opened with no location fix, searches around its extras and in Taiwan shows the three gas stations; a tap shows one's details. */
    @Test
    public void placeScreenShowsTaiwanGasStations() throws Exception {
        Road_info_Google_Place screen = openPlaces();
        assertEquals(3, Screens.markers(screen));
        MapView map = screen.findViewById(R.id.mapview);
        // Projects the gas station's microdegree point to screen pixels so the tap lands where its
        // marker is drawn.
        Point p = map.getProjection().toPixels(new GeoPoint(25046200, 121513800), new Point());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP two pixels above that point is the tap; the details dialog that opens
        // names the station.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
        assertEquals("Zhongxiao West Gas", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.store)).getText().toString());
    }

    /** A place request that fails closes the wait dialog. */
    @Test
    public void placeScreenClosesWaitWhenOffline() throws Exception {
        // Stopped before the screen opens, so the place request made during setup fails.
        StubServer.stop();
        openPlaces();
        // The latest dialog is the wait dialog; it must be shut, not left showing, after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Saves country 466, opens the place screen with the start point and typeId 7 as extras, and
     * lets Screens.run(2000) pass before returning it.
     */
    private static Road_info_Google_Place openPlaces() throws Exception {
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), "466");
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706).putExtra("typeId", 7);
        Road_info_Google_Place screen = Robolectric.buildActivity(Road_info_Google_Place.class, intent).setup().get();
        Screens.run(2000);
        return screen;
    }
}
