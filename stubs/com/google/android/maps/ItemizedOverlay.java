// Stand-in for Google Maps Android API v1's ItemizedOverlay: draws the marker at each item that
// populate() read from createItem, and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Bounds the marker so that the middle of its bottom edge sits on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    /** No marker is drawn focused here, so there is no focus to move. */
    protected void setLastFocusedIndex(int i) {
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** A finger lifted over a marker taps the topmost such item. */
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        if (e.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            if (defaultMarker.getBounds().contains((int) e.getX() - p.x, (int) e.getY() - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
