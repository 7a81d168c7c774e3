package com.pririria.app.speeddetector.api.trap;

import com.pririria.app.speeddetector.api.EVO_request;

/**
 * Loads the points near a place, as EVO_request.getNearBy does, and hands them to the listener.
 * run() blocks, so callers run it off the UI thread.
 */
public class EvoPoiRequest implements Runnable {

	private String mUid, mCountry;
	private double mLat, mLon;
	private int mType, mRadius, mLimit, mPage;
	private EvoPoiRequestListener mListener;

	public EvoPoiRequest(String uid, String country, double lat, double lon, int type, int radius,
			int limit, int page) {
		mUid = uid;
		mCountry = country;
		mLat = lat;
		mLon = lon;
		mType = type;
		mRadius = radius;
		mLimit = limit;
		mPage = page;
	}

	public void setListener(EvoPoiRequestListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		EvoPoi[] pois = EVO_request.getNearBy(mUid, mCountry, mLat, mLon, mType, mRadius, mLimit, mPage);
		if (mListener == null)
			return;
		if (pois != null)
			mListener.onSucess(pois);
		else
			mListener.onError();
	}

	public interface EvoPoiRequestListener {
		void onSucess(EvoPoi[] pois);

		void onError();
	}
}
