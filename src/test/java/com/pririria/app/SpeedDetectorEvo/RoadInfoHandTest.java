package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
