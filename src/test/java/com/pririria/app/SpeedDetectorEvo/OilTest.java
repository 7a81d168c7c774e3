package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OilTest {
    private static AddOil fill(String litres, String km) {
        AddOil add = Robolectric.buildActivity(AddOil.class).setup().get();
        ((EditText) add.findViewById(R.id.oiladd_l)).setText(litres);
        ((EditText) add.findViewById(R.id.addoil_miles)).setText(km);
        add.findViewById(R.id.oiladd_sure).performClick();
        return add;
    }

    static void addOil(String litres, String km) {
        assertTrue(fill(litres, km).isFinishing());
    }

    static Map<?, ?> row(int index) {
        ListView rows = Robolectric.buildActivity(OilList.class).setup().get().findViewById(R.id.oli_list);
        return (Map<?, ?>) rows.getAdapter().getItem(index);
    }

    /** Opens the edit form of a row through the row menu's first item. */
    static Dialog edit(OilList list, int index) {
        ((ListView) list.findViewById(R.id.oli_list)).performItemClick(null, index, index);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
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

    /** An odometer below the last fill-up's is refused: the form stays open. */
    @Test
    public void odometerBelowTheLastIsRefused() {
        addOil("40", "15200");
        assertFalse(fill("30", "9000").isFinishing());
    }

    /** A lone "." for the amount, or an odometer with decimals, is refused with a message: the form stays open. */
    @Test
    public void unreadableFormIsRefused() {
        assertFalse(fill(".", "1000").isFinishing());
        assertEquals("Incorrect amount of fuel", ShadowToast.getTextOfLatestToast());
        assertFalse(fill("40", "1000.5").isFinishing());
        assertEquals("Odometer error(0km)", ShadowToast.getTextOfLatestToast());
    }

    /** Where the decimal separator is a comma, Oil and OilList still show an economy with decimals. */
    @Test
    @Config(qualifiers = "de")
    public void commaLocaleShowsDecimals() throws Exception {
        addOil("40", "1000");
        addOil("30", "1420");
        Activity oil = Robolectric.buildActivity(Oil.class).setup().get();
        Screens.run(200);
        assertEquals("Average\n10.5\nkm", ((TextView) oil.findViewById(R.id.avg_oil)).getText().toString());
        assertEquals("10.5", row(0).get("average"));
    }

    /** In miles and US gallons, OilList's average is miles per gallon, and its row menu's title and delete form show gallons and miles. */
    @Test
    public void milesAndGallonsAverage() {
        MyPreferenceEvo.saveAmount(RuntimeEnvironment.getApplication(), false);
        MyPreferenceEvo.saveOilAmount(RuntimeEnvironment.getApplication(), 2);
        addOil("8", "10000");
        addOil("7", "10250");
        assertEquals("31.25", row(0).get("average"));
        ListView rows = Robolectric.buildActivity(OilList.class).setup().get().findViewById(R.id.oli_list);
        rows.performItemClick(null, 1, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(" 7.0 10250.0"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog delete = ShadowDialog.getLatestDialog();
        assertEquals("7.0", ((EditText) delete.findViewById(R.id.oillist_delete_l)).getText().toString());
        assertEquals("10250.0", ((EditText) delete.findViewById(R.id.oillist_delete_mileage)).getText().toString());
    }

    /**
     * OilList's edit form in miles and US gallons shows a record in those units and saves it back
     * unchanged; an empty or 0 amount is refused; the date picker opens at the edited record's date.
     */
    @Test
    public void editFormInMilesAndGallons() {
        MyPreferenceEvo.saveAmount(RuntimeEnvironment.getApplication(), false);
        MyPreferenceEvo.saveOilAmount(RuntimeEnvironment.getApplication(), 2);
        addOil("8", "10000");
        addOil("7", "10250");
        OilList list = Robolectric.buildActivity(OilList.class).setup().get();
        Dialog edit = edit(list, 1);
        assertEquals("7.0", ((EditText) edit.findViewById(R.id.oillist_edit_l)).getText().toString());
        assertEquals("10250.0", ((EditText) edit.findViewById(R.id.oillist_edit_mileage)).getText().toString());
        edit.findViewById(R.id.oillist_edit_modify).performClick();
        assertEquals("7.0", row(1).get("L"));
        assertEquals("10250.0", row(1).get("Meliage"));

        edit = edit(list, 0);
        for (String litres : new String[] {"", "0"}) {
            ((EditText) edit.findViewById(R.id.oillist_edit_l)).setText(litres);
            edit.findViewById(R.id.oillist_edit_modify).performClick();
        }
        assertEquals("31.25", row(0).get("average"));

        edit.findViewById(R.id.oillist_edit_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        ((EditText) edit.findViewById(R.id.oillist_edit_l)).setText("8");
        edit.findViewById(R.id.oillist_edit_modify).performClick();
        assertEquals("2020/1/5", row(0).get("date"));
        edit(list, 1).findViewById(R.id.oillist_edit_date).performClick();
        DatePicker shown = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(row(1).get("date"), shown.getYear() + "/" + (shown.getMonth() + 1) + "/" + shown.getDayOfMonth());
    }
}
