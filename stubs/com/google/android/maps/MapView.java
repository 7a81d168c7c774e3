// Stand-in for Google Maps Android API v1's MapView: a view inflated from layouts (android:apiKey is
// accepted and unused) that keeps its overlays, centre, zoom and satellite and traffic flags,
// draws a plain background with its overlays over it and hands touches to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private ZoomButtonsController zoomButtonsController;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite;
    private boolean traffic;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    /** The stand-in shows no zoom buttons, built in or not. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Its zoom controls are a view of their own, never shown (see setBuiltInZoomControls). */
    public ZoomButtonsController getZoomButtonsController() {
        if (zoomButtonsController == null) {
            final ZoomControls controls = new ZoomControls(getContext());
            zoomButtonsController = new ZoomButtonsController(this) {
                @Override
                public View getZoomControls() {
                    return controls;
                }
            };
        }
        return zoomButtonsController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.DKGRAY : Color.LTGRAY);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /** The topmost overlay first; the map keeps every gesture so that overlays see it whole. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean tapped = false;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            // A marker that takes the event keeps it from the markers below, not from the other overlays.
            if (!tapped || !(overlays.get(i) instanceof ItemizedOverlay)) {
                tapped |= overlays.get(i).onTouchEvent(event, this);
            }
        }
        return true;
    }
}
