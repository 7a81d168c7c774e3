/*
 * Holds one geofence region: fixed coordinates, radius, id, time window and report mode, plus a
 * status that callers set later. fillIntent and toJsonString export it to Intent extras or to
 * indented JSON.
 */
package com.pririria.geofence;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region the host registers through Geofence.addRegion. radius is in metres; a
 * starting or expiring time of -1 means none. userFence 1 reports only the enter, 2 only the exit,
 * any other value both.
 */
public class Region {
	private final double lat;
	private final double lon;
	private final int radius;
	private final String identify;
	private final long startingTs;
	private final long expiringTs;
	private final int userFence;
	/**
	 * The only mutable field. It stays 0 until setStatus is called, and both exports include it.
	 */
	private int status;

	public Region(double lat, double lon, int radius, String identify, long startingTs, long expiringTs, int userFence) {
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		this.identify = identify;
		this.startingTs = startingTs;
		this.expiringTs = expiringTs;
		this.userFence = userFence;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int getRadius() {
		return radius;
	}

	public String getIdentify() {
		return identify;
	}

	public long getStartingTs() {
		return startingTs;
	}

	public long getExpiringTs() {
		return expiringTs;
	}

	public int getUserFence() {
		return userFence;
	}

	/**
	 * Puts every field except userFence into the intent, under the same keys toJsonString uses.
	 */
	public void fillIntent(Intent intent) {
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		intent.putExtra("radius", radius);
		intent.putExtra("id", identify);
		intent.putExtra("starting_ts", startingTs);
		intent.putExtra("expiring_ts", expiringTs);
		intent.putExtra("status", status);
	}

	/**
	 * Writes every field as JSON indented by two spaces. JSONObject.put throws JSONException for a
	 * NaN or infinite lat or lon; the trace is then printed and an empty string is returned.
	 */
	public String toJsonString() {
		try {
			JSONObject result = new JSONObject();
			result.put("lat", lat);
			result.put("lon", lon);
			result.put("radius", radius);
			result.put("id", identify);
			result.put("user_fence", userFence);
			result.put("status", status);
			result.put("starting_ts", startingTs);
			result.put("expiring_ts", expiringTs);
			return result.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
