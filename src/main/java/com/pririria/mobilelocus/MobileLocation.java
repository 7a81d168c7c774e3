/*
 * Location type used in this package, built from raw values or copied from another HxLocation,
 * with a position key for LocationAggregator.
 */
package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

class MobileLocation extends HxLocation {

	public MobileLocation(double latitude, double longitude,
			int hUncertainty, int altitude, int type) {
		super(latitude, longitude, hUncertainty, altitude, type);
	}

	public MobileLocation(HxLocation location) {
		super(location.getLatitude(), location.getLongitude(),
				location.getHUncertainty(),
				location.getAltitude(), location.getType());
	}

	@Override
	public boolean isWifiType() {
		return super.isWifiType();
	}

	@Override
	public boolean isCellType() {
		return super.isCellType();
	}

	/**
	 * Joins the latitude and longitude E6 values as "lat,lon", so LocationAggregator keeps one
	 * sample per distinct pair.
	 */
	public String getKey() {
		return String.format("%d,%d", new Object[] {
				Integer.valueOf(getLatitudeE6()),
				Integer.valueOf(getLongitudeE6()) });
	}
	
	@Override
	public int getType() {
		return type;
	}
}
