package com.pririria.app.SpeedDetectorEvo;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Hands the map's touches to a GestureDetector, so that its listener sees long presses on the map.
 * The touches go on to the overlays below.
 */
public class MapGestureDetectorOverlay extends Overlay {
	private GestureDetector mGestureDetector;

	public MapGestureDetectorOverlay(GestureDetector.OnGestureListener listener) {
		mGestureDetector = new GestureDetector(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		mGestureDetector.onTouchEvent(e);
		return false;
	}
}
