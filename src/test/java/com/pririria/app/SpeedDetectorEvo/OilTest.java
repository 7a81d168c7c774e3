package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OilTest {
    private void addOil(String litres, String km) throws Exception {
        AddOil add = Robolectric.buildActivity(AddOil.class).setup().get();
        ((EditText) add.findViewById(R.id.oiladd_l)).setText(litres);
        ((EditText) add.findViewById(R.id.addoil_miles)).setText(km);
        add.findViewById(R.id.oiladd_sure).performClick();
        assertTrue(add.isFinishing());
    }

    /** Two fill-ups: Oil shows the last amount and the economy between them, OilList one row each. */
    @Test
    public void fillUpsShowInOilAndOilList() throws Exception {
        addOil("40", "1000");
        addOil("30", "1400");
        Activity oil = Robolectric.buildActivity(Oil.class).setup().get();
        Screens.run(200);
        assertEquals("Last fill amount\n30.0\nL", ((TextView) oil.findViewById(R.id.last_refueling)).getText().toString());
        assertEquals("Average\n10.0\nkm", ((TextView) oil.findViewById(R.id.avg_oil)).getText().toString());

        Activity list = Robolectric.buildActivity(OilList.class).setup().get();
        ListView rows = list.findViewById(R.id.oli_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("10.0", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("average"));
        assertEquals("1400.0", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("Meliage"));
    }
}
