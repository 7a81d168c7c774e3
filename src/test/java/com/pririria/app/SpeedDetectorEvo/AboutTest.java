/*
 * Drives About through create, start and resume with one intent extra, then reads and clicks its
 * back button.
 */
package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /** Opened by the push notice, About labels its back button close, and the button closes it. */
    @Test
    public void closeButtonFinishes() {
        Intent intent = new Intent().putExtra("ADLOCUS_PUSH", true);
        Activity about = Robolectric.buildActivity(About.class, intent).setup().get();
        Button back = about.findViewById(R.id.evo_about_back_p);
        // The expected label is read from the close string resource, so the check holds under any
        // locale.
        assertEquals(about.getString(R.string.close), back.getText().toString());
        back.performClick();
        // isFinishing turns true once finish() is called.
        assertTrue(about.isFinishing());
    }
}
