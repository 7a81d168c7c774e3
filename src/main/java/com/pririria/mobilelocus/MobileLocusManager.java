package com.pririria.mobilelocus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.pririria.engine.EngineKeys;
import com.pririria.engine.GpsLocationProvider;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.collection.LocationCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One manager per application. The first listener starts it: the SDK key is checked against the
 * lookup host, and only a passed check runs StartupTask (network provider, WiFi and cell locators,
 * GPS when enabled, sample collection). A refused check is tried again a minute later. Locations
 * go to every registered listener; a listener that registers after a location was found gets
 * that one at once.
 */
public class MobileLocusManager implements LocationListener {
  static MobileLocusManager instance;
  WeakReference contextRef;
  ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  Collection singleListeners = new ArrayList();
  private ArrayList listeners = new ArrayList();
  HxLocation lastLocation;
  AtomicBoolean verified = new AtomicBoolean(false);
  GpsLocationProvider gpsProvider;
  HxLocationListener locationListener = new LocationRelay(this);
  LocationManager locationManager;
  WifiLocator wifiLocator;
  private HxLocation networkLocation;
  private ScheduledFuture collectFuture;

  private MobileLocusManager(Context context) {
    contextRef = new WeakReference(context);
    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    wifiLocator = new WifiLocator(context);
  }

  public static synchronized MobileLocusManager getInstance(Context context) {
    if (instance == null)
      instance = new MobileLocusManager(context.getApplicationContext());
    return instance;
  }

  public synchronized void registerLocationListener(HxLocationListener listener) {
    listeners.add(listener);
    if (lastLocation != null) {
      singleListeners.add(listener);
      new ScheduleTask(this).run();
    }
    if (listeners.size() == 1)
      scheduler.schedule(new StartTask(this), 0, TimeUnit.SECONDS);
  }

  /**
   * When no listener is left the manager stops; null only checks for that.
   */
  public synchronized void removeLocationListener(HxLocationListener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty() && singleListeners.isEmpty())
      scheduler.schedule(new StopTask(this), 0, TimeUnit.SECONDS);
  }

  /**
   * A GPS fix while GPS is fixed, else the WiFi and cell locators' location, else the network
   * provider's.
   */
  public HxLocation getCurrentLocation() {
    if (gpsProvider != null && gpsProvider.isGpsFixed() && gpsProvider.getCurrentLocation() != null)
      return gpsProvider.getCurrentLocation();
    if (wifiLocator.getCurrentLocation() != null)
      return wifiLocator.getCurrentLocation();
    return networkLocation;
  }

  synchronized void updateLocation(HxLocation location) {
    if (location == null)
      return;
    lastLocation = location;
    for (Object listener : new ArrayList(listeners))
      ((HxLocationListener)listener).onLocationChanged(location);
  }

  /**
   * Runs on the scheduler. StartupTask goes to the main thread, where the location providers
   * deliver.
   */
  void verify() {
    Context context = (Context)contextRef.get();
    if (context == null || verified.get() || listeners.isEmpty())
      return;
    if (EngineKeys.checkFlag(context, "api.example") == 0) {
      verified.set(true);
      new Handler(context.getMainLooper()).post(new StartupTask(this));
    } else {
      scheduler.schedule(new DelayedStartTask(this), 60, TimeUnit.SECONDS);
    }
  }

  void requestShutdown() {
    scheduler.schedule(new ShutdownTask(this), 0, TimeUnit.SECONDS);
  }

  /**
   * Every 10 minutes the collected samples are handed to the upload.
   */
  void startCollect() {
    if (collectFuture == null)
      collectFuture = scheduler.scheduleAtFixedRate(new CollectTask(this), 10, 10, TimeUnit.MINUTES);
  }

  void stopCollect() {
    if (collectFuture != null) {
      collectFuture.cancel(false);
      collectFuture = null;
    }
  }

  /**
   * A network provider fix: kept as the last resort location and collected.
   */
  public void onLocationChanged(Location location) {
    networkLocation = new HxLocation(location.getLatitude(), location.getLongitude(),
        (int)location.getAccuracy(), location.getAltitude(), HxLocation.TYPE_GOOGLE);
    Context context = (Context)contextRef.get();
    if (context != null)
      LocationCollector.collect(context, location);
    locationListener.onLocationChanged(networkLocation);
  }

  public void onProviderDisabled(String provider) {
  }

  public void onProviderEnabled(String provider) {
  }

  public void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
