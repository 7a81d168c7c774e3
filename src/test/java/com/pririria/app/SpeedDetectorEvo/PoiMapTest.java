package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PoiMapTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The first category, gas stations, shows the three of pois.csv as markers. */
    @Test
    public void listsGasStations() throws Exception {
        MyPreferenceEvo.saveCountry(RuntimeEnvironment.getApplication(), "466");
        Intent intent = new Intent().putExtra("lat", 25.04776).putExtra("lon", 121.51706);
        PoiMap screen = Robolectric.buildActivity(PoiMap.class, intent).setup().get();
        Screens.run(2000);
        int markers = 0;
        for (Overlay o : ((MapView) screen.findViewById(R.id.mapview)).getOverlays()) {
            if (o instanceof VoteMapItemizedOverlay) markers += ((VoteMapItemizedOverlay) o).size();
        }
        assertEquals(3, markers);
    }
}
