package com.pririria.app.speeddetector.api.trap;

import android.content.Context;
import android.location.Location;

/**
 * A trap as the TrapDetector follows it: the point, its distance from the last checked location
 * and the warning it is in.
 */
public class TrapData extends EvoPoi {

	public enum TrapStatus {
		NON, FIRST_WARNING, SECOND_WARNING
	}

	/** Largest difference in degrees between the travel bearing and the way to the trap, or the trap's dir. */
	private static final int MAX_ANGLE = 45;

	private Location mLocation;
	/** 0 until the first check, so a new trap is never dropped as too far before it is measured. */
	private float mDistance;
	private TrapStatus mStatus = TrapStatus.NON;
	private boolean mIsCurrent;

	public TrapData(EvoPoi poi) {
		poi_id = poi.poi_id;
		lat = poi.lat;
		lon = poi.lon;
		aplus = poi.aplus;
		mplus = poi.mplus;
		plus = poi.plus;
		dir = poi.dir;
		spdlimit = poi.spdlimit;
		expire_ts = poi.expire_ts;
		poi_name = poi.poi_name;
		poi_addr = poi.poi_addr;
		poi_desc = poi.poi_desc;
		poi_phone = poi.poi_phone;
		mLocation = new Location("trap");
		mLocation.setLatitude(lat);
		mLocation.setLongitude(lon);
	}

	public String getKey() {
		return String.valueOf(poi_id);
	}

	public Location getLocation() {
		return mLocation;
	}

	/** Metres from the location of the last isValidTrap call. */
	public float getDistance() {
		return mDistance;
	}

	public TrapStatus getStatus() {
		return mStatus;
	}

	public void setStatus(TrapStatus status) {
		mStatus = status;
	}

	public void setIsCurrent(boolean isCurrent) {
		mIsCurrent = isCurrent;
	}

	/**
	 * Measures the trap's distance from loc and keeps it. A trap farther than maxDistance is not
	 * valid. The current trap stays valid until it falls behind loc's bearing, that is once it has
	 * been passed. Any other trap must lie ahead of that bearing and catch that travel direction.
	 */
	public boolean isValidTrap(String from, float lastMoveDistance, TrapData trapData,
			Context context, Location loc, int maxDistance, boolean isCurrent) {
		trapData.mDistance = loc.distanceTo(trapData.mLocation);
		float ahead = angle(loc.getBearing(), loc.bearingTo(trapData.mLocation));
		if (trapData.mDistance > maxDistance || ahead > (isCurrent ? 90 : MAX_ANGLE))
			return false;
		return isCurrent || angle(loc.getBearing(), trapData.dir) <= MAX_ANGLE;
	}

	/** The warning for the kept distance: second within second, first within first, else none. */
	public TrapStatus clacStatus(TrapData trapData, Context context, int first, int second) {
		if (trapData.mDistance <= second)
			return TrapStatus.SECOND_WARNING;
		if (trapData.mDistance <= first)
			return TrapStatus.FIRST_WARNING;
		return TrapStatus.NON;
	}

	/** Difference of two bearings, 0 to 180 degrees. */
	private static float angle(float a, float b) {
		float d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}
}
