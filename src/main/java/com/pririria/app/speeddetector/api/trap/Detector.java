package com.pririria.app.speeddetector.api.trap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

/**
 * Runs trap detection while started. Each GPS fix gives the speed, is handed to the TrapDetector
 * for the trap warnings and, once the fix is far from where points were last loaded, reloads the
 * trap, police and traffic points near it through EVO_request.
 */
public class Detector implements LocationListener, TrapDetectorListener {

	private static final int TYPE_TRAP = 1;
	private static final int TYPE_TRAFFIC = 2;
	private static final int TYPE_POLICE = 3;
	/** Points are loaded within this many metres, and again after moving half of it. */
	private static final int POI_RADIUS = 5000;
	private static final int POI_LIMIT = 100;

	private Context mContext;
	private int mInterval;
	private LocationManager mLocationManager;
	private TrapDetector mTrapDetector = new TrapDetector(this);
	private DetectorListener mListener;
	private Location mGPSLocation, mPoiLocation;
	private EvoPoi[] mTrapPOI, mPolicePOI, mTrafficPOI;
	private boolean mIsSelf, mIsOverSpeed, mTrafficWarning, mPoliceWarning;
	private int mCustomSpeed;

	/**
	 * interval is the time between GPS fixes in milliseconds.
	 */
	public Detector(int interval, Context context) {
		mInterval = interval;
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setListener(DetectorListener listener) {
		mListener = listener;
	}

	public void start() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mInterval, 0, this);
	}

	public void stop() {
		mLocationManager.removeUpdates(this);
	}

	/** Whether the speed is checked against the custom speed. */
	public void setSelf(boolean isSelf) {
		mIsSelf = isSelf;
	}

	/** In km/h. */
	public void setCustomSpeed(int speed) {
		mCustomSpeed = speed;
	}

	public void setFirstDistance(int distance) {
		mTrapDetector.setFirstDistance(distance);
	}

	public void setSecondDistance(int distance) {
		mTrapDetector.setSecondDistance(distance);
	}

	public Location getGPSLocation() {
		return mGPSLocation;
	}

	/** Sets where points load from until the first GPS fix. */
	public void initGPSLocation(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		mGPSLocation = location;
	}

	/** Traps warn through the TrapDetector as fixes come, so isWarning changes nothing for them. */
	public void updateTrapPoi(boolean isWarning) {
		loadPoi(TYPE_TRAP);
	}

	/** isWarning becomes the police warning flag that the listener reads. */
	public void updatePolicePoi(boolean isWarning) {
		mPoliceWarning = isWarning;
		loadPoi(TYPE_POLICE);
	}

	/** isWarning becomes the traffic warning flag that the listener reads. */
	public void updateTrafficePoi(boolean isWarning) {
		mTrafficWarning = isWarning;
		loadPoi(TYPE_TRAFFIC);
	}

	public EvoPoi[] getTrapPOI() {
		return mTrapPOI;
	}

	public EvoPoi[] getPolicePOI() {
		return mPolicePOI;
	}

	public EvoPoi[] getTrafficPOI() {
		return mTrafficPOI;
	}

	public boolean getTrafficWarning() {
		return mTrafficWarning;
	}

	public void setTrafficWarning(boolean isWarning) {
		mTrafficWarning = isWarning;
	}

	public boolean getPoliceWarning() {
		return mPoliceWarning;
	}

	public void setPoliceWarning(boolean isWarning) {
		mPoliceWarning = isWarning;
	}

	public TrapData getCurrentTrap() {
		return mTrapDetector.getCurrentTrap();
	}

	/**
	 * Loads the points of a type near the current location on a new thread. A failed request
	 * keeps the points loaded before.
	 */
	private void loadPoi(final int type) {
		final Location location = mGPSLocation;
		if (location == null)
			return;
		mPoiLocation = location;
		new Thread() {
			@Override
			public void run() {
				EvoPoi[] pois = EVO_request.getNearBy(MyPreferenceEvo.getUid(mContext),
						MyPreferenceEvo.getCountry(mContext), location.getLatitude(),
						location.getLongitude(), type, POI_RADIUS, POI_LIMIT, 0);
				if (pois == null)
					return;
				boolean have = pois.length > 0;
				if (type == TYPE_TRAP) {
					mTrapPOI = pois;
					mTrapDetector.setTraps(pois);
					if (mListener != null)
						mListener.onHaveTrap(have);
				} else if (type == TYPE_POLICE) {
					mPolicePOI = pois;
					if (mListener != null)
						mListener.onHavePolice(have);
				} else {
					mTrafficPOI = pois;
					if (mListener != null)
						mListener.onHaveTraffic(have);
				}
			}
		}.start();
	}

	/**
	 * The speed is the fix's own, or else the distance from the last fix over the time between
	 * them. The hypervelocity call comes when the speed crosses the custom speed either way.
	 */
	@Override
	public void onLocationChanged(Location location) {
		int speed = 0;
		if (location.hasSpeed()) {
			speed = (int) (location.getSpeed() * 3.6);
		} else if (mGPSLocation != null && location.getTime() > mGPSLocation.getTime()) {
			speed = (int) (mGPSLocation.distanceTo(location) * 3600 / (location.getTime() - mGPSLocation.getTime()));
		}
		mGPSLocation = location;
		if (mListener != null) {
			mListener.onLocationChanged(location);
			mListener.onSpeedChenge(speed);
			boolean isOverSpeed = mIsSelf && speed > mCustomSpeed;
			if (isOverSpeed != mIsOverSpeed) {
				mIsOverSpeed = isOverSpeed;
				mListener.onHypervelocity(isOverSpeed);
			}
		}
		if (mPoiLocation == null || mPoiLocation.distanceTo(location) > POI_RADIUS / 2) {
			updateTrapPoi(false);
			updatePolicePoi(mPoliceWarning);
			updateTrafficePoi(mTrafficWarning);
		}
		mTrapDetector.onLocationChanged(mContext, location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (mListener != null)
			mListener.onStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** Maps the current trap's status to the first, second or no-warning call. */
	@Override
	public void onTrapWarning(TrapData trapData) {
		if (mListener == null)
			return;
		mListener.onDistanceUpdated((int) trapData.getDistance());
		switch (trapData.getStatus()) {
		case FIRST_WARNING:
			mListener.onTrapFirstWarning();
			break;
		case SECOND_WARNING:
			mListener.onTrapSecondWarning();
			break;
		default:
			mListener.onNoTrapWarning();
		}
	}
}
