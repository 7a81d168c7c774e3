/*
 * Wraps the GPS provider of LocationManager for a set of HxLocationListener objects. The first
 * addListener starts updates every 1000 ms or 10 m plus GPS status events, and removing the last
 * listener stops them; started guards both so repeated calls do nothing. Each fix with nonzero
 * latitude and longitude becomes the shared currentLocation and is pushed to every listener,
 * otherwise null is pushed. gpsFixed is derived from first-fix, stopped and satellite events, from
 * provider status changes, and from the time of the last fix.
 */
package com.pririria.engine;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pririria.mobilelocus.HxLocationListener;

import java.util.HashSet;
import java.util.Iterator;

public class GpsLocationProvider implements GpsStatus.Listener, LocationListener {
  /**
   * Each instance has its own; stopUpdates sets it to null.
   */
  private LocationManager locationManager = null;
  /**
   * Cleared on stopUpdates; read by isGpsFixed without locking.
   */
  private boolean gpsFixed = false;
  /**
   * Wall-clock time of the last onLocationChanged call, reset to 0 at start so the 3000 ms grace
   * does not apply before the first fix.
   */
  private long lastFixTime = 0;
  private Location lastLocation = null;
  private HxLocation currentLocation = null;

  private HashSet listeners = new HashSet(); // set of HxLocationListener
  private boolean started = false;
  private Context context;

  public GpsLocationProvider(Context context) {
    this.context = context;
  }

  private void notifyListeners(HxLocation aLoc) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      HxLocationListener li = (HxLocationListener)it.next();
      li.onLocationChanged(aLoc);
    }
  }

  private synchronized void startUpdates() {
    if (!started) {
      started = true;
      lastFixTime = 0;
      locationManager = (LocationManager)context
          .getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            1000, 10, this);
        locationManager.addGpsStatusListener(this);
      } else {
        gpsFixed = false;
      }
    }
  }

  private synchronized void stopUpdates() {
    if (started) {
      started = false;
      gpsFixed = false;
      locationManager.removeUpdates(this);
      locationManager.removeGpsStatusListener(this);
      locationManager = null;
    }
  }

  public HxLocation getCurrentLocation() {
    return currentLocation;
  }

  /**
   * A new listener gets the current fix at once, before it joins the set; adding the same listener
   * again repeats that callback but HashSet keeps one entry.
   */
  public void addListener(HxLocationListener listener) {
    if (currentLocation != null)
      listener.onLocationChanged(currentLocation);
    listeners.add(listener);
    startUpdates();
  }

  /**
   * Once the set is empty updates stop; stopUpdates does nothing if they were not started.
   */
  public void removeListener(HxLocationListener listener) {
    listeners.remove(listener);
    if (listeners.size() == 0)
      stopUpdates();
  }

  public boolean isGpsFixed() {
    return gpsFixed;
  }

  public void onGpsStatusChanged(int event) {
    switch (event) {
      case GpsStatus.GPS_EVENT_FIRST_FIX:
        gpsFixed = true;
        break;
      case GpsStatus.GPS_EVENT_STOPPED:
        gpsFixed = false;
        break;
      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        if (locationManager == null) {
          gpsFixed = false;
        } else {
          GpsStatus status = locationManager.getGpsStatus(null);
          int satCount = 0;
          for (Iterator it = status.getSatellites().iterator(); it
              .hasNext();) {
            GpsSatellite sat = (GpsSatellite)it.next();
            if (sat.usedInFix())
              satCount++;
          }
          // Three or more satellites used in the fix count as fixed; with fewer, a location
          // received under 3000 ms ago still counts, e.g. 2 satellites and a fix 1.5 s old gives
          // true, 5 s old gives false.
          if (satCount >= 3)
            gpsFixed = true;
          else if (System.currentTimeMillis() - lastFixTime < 3000)
            gpsFixed = true;
          else
            gpsFixed = false;
        }
        break;
    }
  }

  public void onLocationChanged(Location loc) {
    lastFixTime = System.currentTimeMillis();
    // A latitude or longitude of exactly 0 is treated as no fix, which clears the stored location
    // and sends null to listeners.
    if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
      lastLocation = loc;
      // The int last argument picks the type constructor, so speed starts at -1; setAltitude then
      // replaces the int-cut altitude with the full value, and setSpeed sets hasSpeed only when
      // speed is above 0.
      currentLocation = new HxLocation(loc.getLatitude(), loc.getLongitude(),
          (int)loc.getAccuracy(), (int)loc.getAltitude(),
          HxLocation.TYPE_SATELLITE);
      currentLocation.setAltitude(loc.getAltitude());
      currentLocation.setSpeed(loc.getSpeed());
      currentLocation.setBearing(loc.getBearing());

      notifyListeners(currentLocation);
    } else {
      lastLocation = null;
      currentLocation = null;
      notifyListeners(null);
    }
  }

  /**
   * Enabling or disabling the provider changes nothing here; gpsFixed follows status callbacks
   * only.
   */
  public void onProviderDisabled(String provider) {
  }

  public void onProviderEnabled(String provider) {
  }

  public void onStatusChanged(String provider, int status, Bundle extras) {
    // AVAILABLE sets gpsFixed, OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE clear it, and any other
    // status leaves it as is.
    switch (status) {
      case LocationProvider.AVAILABLE:
        gpsFixed = true;
        break;
      case LocationProvider.OUT_OF_SERVICE:
        gpsFixed = false;
        break;
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        gpsFixed = false;
        break;
    }
  }
}
