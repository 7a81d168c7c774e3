// Stand-in for Google Maps Android API v1's Overlay: a layer that MapView draws over its background
// and hands its touches to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the overlay consumed the event. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
