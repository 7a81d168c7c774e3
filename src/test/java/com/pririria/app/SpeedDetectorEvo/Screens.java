package com.pririria.app.SpeedDetectorEvo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;

/** Test helpers: lets the app's time run on the main looper while its worker threads reach the stand-in server; counts map markers. */
final class Screens {
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The markers of the vote overlays on a screen's map. */
    static int markers(Activity screen) {
        int markers = 0;
        for (Overlay o : ((MapView) screen.findViewById(R.id.mapview)).getOverlays()) {
            if (o instanceof VoteMapItemizedOverlay) markers += ((VoteMapItemizedOverlay) o).size();
        }
        return markers;
    }
}
