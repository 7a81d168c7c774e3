/*
 * Robolectric tests of Loading's start-up with the stub server. One test accepts the agreement
 * dialog shown during setup and checks the stored flag, the uid and the start of Main. The other
 * stores the agreement beforehand and checks that a pause and resume still lead to a single start
 * of Main.
 */
package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        // A uid here shows that the request to the stub server finished within Screens.run(3000).
        assertNotNull(MyPreferenceEvo.getUid(loading));
        assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    /** Resumed again before Main opens (agreement already given), Loading still opens Main once. */
    @Test
    public void opensMainOnce() throws Exception {
        MyPreferenceEvo.saveIsAgree(RuntimeEnvironment.getApplication(), true);
        ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class).setup();
        Screens.run(300);
        // Pause then resume runs onResume a second time while Main has not yet been opened.
        controller.pause().resume();
        Screens.run(3000);
        // getNextStartedActivity removes the intent it returns, so a null on the second call shows
        // only one activity was started.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
