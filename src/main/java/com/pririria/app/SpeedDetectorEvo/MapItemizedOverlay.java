/*
 * Keeps map pins in a list that the map's ItemizedOverlay reads back through size() and
 * createItem, each time populate() is called after a change. A tap shows the tapped item's title
 * and snippet in a dialog; subclasses share mOverlays and mContext and may replace onTap.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The own-location pin, and the base of the other pin overlays. A tap shows the item's title and snippet.
 */
public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	protected ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	protected Context mContext;

	public MapItemizedOverlay(Drawable defaultMarker, Context context) {
		// The marker's bottom centre is placed on the item's point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() must follow every change to mOverlays, since the overlay rebuilds its items
		// from size() and createItem only then.
		populate();
		// Resets the last focused index, so no earlier focus carries over to the new list.
		setLastFocusedIndex(-1);
	}

	public void removeAllOverlay() {
		mOverlays.clear();
		populate();
	}

	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
		return true;
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
		// Draws the pins only on the non-shadow pass, so no marker shadows appear.
		if (!shadow) {
			super.draw(canvas, mapView, shadow);
		}
	}
}
