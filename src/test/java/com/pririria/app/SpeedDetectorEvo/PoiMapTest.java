package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

        screen.findViewById(R.id.spinner_filter).performClick();
        Screens.run(100);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("East Fuel", filter.getListView().getItemAtPosition(1));
        filter.getListView().performItemClick(filter.getListView().getChildAt(1), 1, 1);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.run(200);
        assertEquals(2, Screens.markers(screen));
        assertEquals("North Fuel", ((Spinner) screen.findViewById(R.id.spinner_filter)).getSelectedItem());
    }
}
