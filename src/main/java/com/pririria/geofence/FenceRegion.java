/*
 * A Region that also carries a fence type and status, with start and expiry times checked against
 * the wall clock and written out either as Intent extras or as an indented JSON string. A
 * timestamp of -1 means no limit: the region never expires and counts as already started.
 */
package com.pririria.geofence;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

class FenceRegion extends Region {
	private int fenceType;

	public FenceRegion(double lat, double lon, int radius, int fenceType, String id, long startingTs, long expiringTs, int status,
			int userFence) {
		super(lat, lon, radius, id, startingTs, expiringTs, userFence);
		this.fenceType = fenceType;
		setStatus(status);
	}

	public void setFenceType(int fenceType) {
		this.fenceType = fenceType;
	}

	@Override
	public void fillIntent(Intent intent) {
		intent.putExtra("lat", getLat());
		intent.putExtra("lon", getLon());
		intent.putExtra("radius", getRadius());
		intent.putExtra("id", getIdentify());
		intent.putExtra("fence", fenceType);
		intent.putExtra("expiring_ts", getExpiringTs());
		intent.putExtra("starting_ts", getStartingTs());
		intent.putExtra("status", getStatus());
	}

	/**
	 * Example: expiring_ts 1000 with the clock at 1500 gives true, while an expiring_ts of -1
	 * gives false at any time.
	 */
	boolean isExpired() {
		long ts = getExpiringTs();
		return ts != -1 && System.currentTimeMillis() > ts;
	}

	boolean isStarted() {
		long ts = getStartingTs();
		return ts == -1 || System.currentTimeMillis() > ts;
	}

	public int getFenceType() {
		return fenceType;
	}

	@Override
	public String toJsonString() {
		try {
			JSONObject result = new JSONObject();
			result.put("lat", getLat());
			result.put("lon", getLon());
			result.put("radius", getRadius());
			result.put("id", getIdentify());
			result.put("user_fence", getUserFence());
			result.put("fence", getFenceType());
			result.put("status", getStatus());
			result.put("starting_ts", getStartingTs());
			result.put("expiring_ts", getExpiringTs());
			return result.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, whose stack trace was printed, so callers get an
		// empty string instead of JSON.
		return "";
	}
}
