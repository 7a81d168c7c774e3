package com.pririria.app.SpeedDetectorEvo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Places of one category from the Google search: the title is the name and distance, the snippet
 * the place reference. A tap shows the title under the category's icon and name.
 */
public class GooglePlace_MapItemizedOverlay extends MapItemizedOverlay {
	private static final int[] TYPES = { 4, 5, 7, 8, 9, 10, 11, 12, 13 };
	private static final int[] ICONS = { R.drawable.box_icon_bank, R.drawable.box_icon_hospital,
			R.drawable.box_icon_gas, R.drawable.box_icon_hotel, R.drawable.box_icon_parking,
			R.drawable.box_icon_atm, R.drawable.box_icon_carwash, R.drawable.box_icon_store,
			R.drawable.box_icon_love };
	private static final int[] NAMES = { R.string.bank, R.string.hospital, R.string.gas_station,
			R.string.hotel, R.string.park, R.string.atm, R.string.car_wash,
			R.string.convenience_store, R.string.love };
	private int mType;

	public GooglePlace_MapItemizedOverlay(Drawable defaultMarker, Context context, int type) {
		super(defaultMarker, context);
		mType = type;
	}

	@Override
	protected boolean onTap(int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(mOverlays.get(index).getTitle());
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == mType)
				builder.setIcon(ICONS[i]).setTitle(NAMES[i]);
		}
		builder.show();
		return true;
	}
}
