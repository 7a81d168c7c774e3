package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class RoadInfoHandTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The police and traffic reports within 1.5 km of the start point show as markers; a far one does not. */
    @Test
    public void showsNearbyReports() throws Exception {
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), "466");
        EVO_request.autoReport("u1", 3, 0, 25.0480, 121.5170, "466");
        EVO_request.autoReport("u1", 2, 0, 25.0470, 121.5160, "466");
        EVO_request.autoReport("u1", 2, 0, 25.1000, 121.6000, "466");
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706);
        Road_info_handActivity screen = Robolectric.buildActivity(Road_info_handActivity.class, intent).setup().get();
        Screens.run(3000);
        assertEquals(2, Screens.markers(screen));
    }

    /** In China a vote on the satellite map reaches the server. */
    @Test
    public void votesOnSatelliteMapInChina() throws Exception {
        MyPreferenceEvo.saveMapMode(RuntimeEnvironment.getApplication(), 2);
        tapPolice(openWithPolice("460"));
        ShadowDialog.getLatestDialog().findViewById(R.id.vote_good).performClick();
        Screens.run(2000);
        assertEquals(1, EVO_request.getNearBy("u1", "460", 25.049, 121.518, 3, 10, 15, 0)[0].aplus);
    }

    /** A tap on a marker leaves no long press that moves the search onto it. */
    @Test
    public void tapOnMarkerKeepsSearch() throws Exception {
        MapView map = openWithPolice("466");
        GeoPoint corner = map.getProjection().fromPixels(0, 0);
        tapPolice(map);
        Screens.run(1000);
        assertEquals(corner.getLatitudeE6(), map.getProjection().fromPixels(0, 0).getLatitudeE6());
    }

    /** Where the locale writes a decimal comma, the markers and the tapped report's distance still show. */
    @Test
    public void showsDistanceInCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            tapPolice(openWithPolice("466"));
            assertEquals("Distance 0.17km", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.distance)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** An address search that cannot reach the geocoder closes the wait dialog and leaves the search button usable. */
    @Test
    public void searchOfflineClosesWait() throws Exception {
        MapView map = openWithPolice("466");
        StubServer.stop();
        search(map, "Taipei 101");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(map.getRootView().findViewById(R.id.btn_AddSearch).isEnabled());
    }

    /** A vote after a search that found nothing shows its result and leaves no wait dialog up. */
    @Test
    public void voteAfterFailedSearch() throws Exception {
        MapView map = openWithPolice("466");
        search(map, "Nowhere Road");
        tapPolice(map);
        ShadowDialog.getLatestDialog().findViewById(R.id.vote_good).performClick();
        Screens.run(3000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void search(MapView map, String address) throws Exception {
        ((EditText) map.getRootView().findViewById(R.id.add)).setText(address);
        map.getRootView().findViewById(R.id.btn_AddSearch).performClick();
        Screens.run(2000);
    }

    /** Opens the screen around a police report about 170 m away and returns its map. */
    private static MapView openWithPolice(String country) throws Exception {
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), country);
        MyPreferenceEvo.saveUid(RuntimeEnvironment.getApplication(), "u1");
        EVO_request.autoReport("u1", 3, 0, 25.049, 121.518, country);
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706);
        Road_info_handActivity screen = Robolectric.buildActivity(Road_info_handActivity.class, intent).setup().get();
        Screens.run(3000);
        return screen.findViewById(R.id.mapview);
    }

    /** Taps the police marker just above its foot. */
    private static void tapPolice(MapView map) {
        Point p = map.getProjection().toPixels(new GeoPoint(25049000, 121518000), new Point());
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
    }
}
