/*
 * Tracks location state for the main screen from two sources. Android's GPS provider callbacks
 * only update a signal flag and post GPS icon on or off codes to the MainListener. A caller's
 * HxLocationListener is registered with the MobileLocusManager singleton. The current position is
 * kept in mHxLocation, set and read by callers under this object's lock, and each start method
 * pairs with its stop method through its own flag so repeated starts do not register twice.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.mobilelocus.MobileLocusManager;

public class MainLocation  implements LocationListener {
	
	private MobileLocusManager mLM;
	private volatile boolean isStartLocationManager = false;
	
	private boolean mIsStart = false; 
	
	private HxLocation mHxLocation;
	
	interface MainLocationListener {
		void onLocationChanged(HxLocation location);
	}
	
	private LocationManager lm;
	
	private MainListener mMainListeners;
	private boolean mGpsOk = false;
	private Context mContext;
	
	public MainLocation(Context context, MainListener listener) {
		mLM = null;
		mContext = context;
		// Starts at 0,0, which hasLocation treats as no position yet.
		mHxLocation = new HxLocation(0, 0);
		
		lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mMainListeners = listener;
	}

	private void sentMessage(int messageId) {
		if(mMainListeners != null)
			mMainListeners.onUpdateUI(messageId);
	}
	
	/**
	 * Updates the shared object in place, so a reference returned earlier by getHxLocation sees
	 * the new values.
	 */
	public synchronized void setHxLocation(double latitude, double longitude) {
		mHxLocation.setLatitude(latitude);
		mHxLocation.setLongitude(longitude);
	}
	
	public synchronized void setHxLocation(HxLocation location) {
		mHxLocation = location;
	}
	
	public synchronized HxLocation getHxLocation() {
		return mHxLocation;
	}
	
	public boolean hasLocation() {
		HxLocation location = getHxLocation();
		// Either coordinate being exactly 0 counts as no fix.
		return location.getLatitude() != 0 && location.getLongitude() != 0;
	}
	
	public synchronized void startLocationManager() {
		if(!mIsStart) {
			// Asks for updates no more often than every 1000 ms and after at least 1 m of
			// movement.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
			mIsStart = true;
		}
	}
	
	public synchronized void stopLocationManager() {
		if(mIsStart) {
			lm.removeUpdates(this);
			mIsStart = false;
		}
	}
	
	public synchronized void startLocationManager(final HxLocationListener listener) {
		if (!isStartLocationManager) {
			isStartLocationManager = true;
			// While already started, a further call, even with another listener, registers
			// nothing.
			if (mLM == null) {
				mLM = MobileLocusManager.getInstance(mContext);
				mLM.registerLocationListener(listener);
			}
		}
	}

	public synchronized void  stopLocationManager(final HxLocationListener listener) {
		if (isStartLocationManager) {
			isStartLocationManager = false;
			if (mLM != null) {
				mLM.removeLocationListener(listener);
				mLM = null;
			}
		}
	}

	public void onLocationChanged(Location location) {
		// The fix's coordinates are not stored here; any arriving fix just marks the signal as
		// present and turns the GPS icon on.
		sentMessage(MainEventID.UPDATE_GPS_IMAGEVIEWUI_ON);
		mGpsOk = true;
	}
	
	public void onProviderDisabled(String provider) {
	}
	
	public void onProviderEnabled(String provider) {
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:// 0
			mGpsOk = false;
			break;
			
		case LocationProvider.TEMPORARILY_UNAVAILABLE:// 1
			mGpsOk = false;
			break;
			
		case LocationProvider.AVAILABLE:// 2
			mGpsOk = true;
			break;
			
		default:
			mGpsOk = false;
			break;
		}

		// Only AVAILABLE turns the icon on; out of service, temporarily unavailable and unknown
		// codes all turn it off.
		if(mGpsOk) {
			sentMessage(MainEventID.UPDATE_GPS_IMAGEVIEWUI_ON);
		} else {
			sentMessage(MainEventID.UPDATE_GPS_IMAGEVIEWUI_OFF);			
		}
	}
	
	public boolean isOpenGPSSetting(){
		boolean isOpen = false;
		isOpen = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return isOpen;
	}
	
	public boolean hasGPSSingle(){
		return mGpsOk;
	}
}
