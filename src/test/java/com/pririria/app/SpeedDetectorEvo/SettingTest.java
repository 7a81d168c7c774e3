/*
 * Drives the Setting screen under Robolectric and checks what its controls store: the unit switch
 * and country menu write preferences, and the backup/restore menu round-trips fill-up records
 * through external storage while OilList deletes them in between. Dialog items are picked by index
 * through Robolectric shadows, so the tests depend on the order of each menu's items. AsyncTask
 * work is forced onto the calling thread, so a backup or restore has finished before the next
 * click or assertion runs.
 */
package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /** The unit switch stores miles; the country menu stores the picked country's index and code. */
    @Test
    public void savesUnitAndCountry() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.setting_amount).performClick();
        // Idling the main looper runs whatever work the click posted before the stored value and
        // label are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyPreferenceEvo.getAmount(setting));
        // Every run of digits becomes 0, so only the unit suffix is checked, whatever speed value
        // is stored.
        assertEquals("0 mph", ((TextView) setting.findViewById(R.id.setting_speed_self)).getText().toString().replaceAll("\\d+", "0"));

        setting.findViewById(R.id.ll_setting_country).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second country in the menu; the assertions tie it to index 1 and code
        // "460".
        shadowOf(menu).clickOnItem(1);
        assertEquals(1, MyPreferenceEvo.getCountryId(setting));
        assertEquals("460", MyPreferenceEvo.getCountry(setting));
        assertEquals("Country: China", ((TextView) setting.findViewById(R.id.tv_country)).getText().toString());
    }

    /** Backup of two fill-ups, all deleted in OilList, then Restore of that backup brings both back. */
    @Test
    public void backupThenRestore() {
        // AsyncTasks run inline, so each backup or restore is done by the time performClick
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OilTest.addOil("41.3", "20400");
        OilTest.addOil("37.9", "20910");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.oil_backup_restore).performClick();
        // In the backup/restore menu, item 0 makes a backup and item 1 opens the restore path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        OilList list = Robolectric.buildActivity(OilList.class).setup().get();
        // The first menu item, confirmed with the dialog's positive button, clears the stored
        // fill-ups.
        shadowOf(list).clickMenuItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.finish();

        setting.findViewById(R.id.oil_backup_restore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The restore shows a second list of backups; item 0 picks the one just made.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("41.3", OilTest.row(0).get("L"));
        // The mileage comes back as "20400.0", so it is stored as a decimal number, not as the
        // entered text.
        assertEquals("20400.0", OilTest.row(0).get("Meliage"));
        assertEquals("37.9", OilTest.row(1).get("L"));
        assertEquals("20910.0", OilTest.row(1).get("Meliage"));
    }

    /** A restore whose copy fails, the backup gone from storage once listed, keeps the fill-ups. */
    @Test
    public void failedRestoreKeepsRecords() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OilTest.addOil("41.3", "20400");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.oil_backup_restore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        setting.findViewById(R.id.oil_backup_restore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The backups are deleted after the restore list was built but before one is chosen, so
        // the copy fails; the assertion then shows the existing row was not cleared first.
        for (File backup : new File(Environment.getExternalStorageDirectory(), "EVO/backup").listFiles()) {
            backup.delete();
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("41.3", OilTest.row(0).get("L"));
    }
}
