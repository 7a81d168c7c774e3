package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** OK on the agreement stores it, gets a uid from the server and goes on to Main. */
    @Test
    public void agreementGoesOnToMain() throws Exception {
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) agreement.findViewById(R.id.CheckBox_Agree)).setChecked(true);
        agreement.findViewById(R.id.Button_Ok).performClick();
        Screens.run(3000);
        assertTrue(MyPreferenceEvo.getIsAgree(loading));
        assertNotNull(MyPreferenceEvo.getUid(loading));
        assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }
}
