/*
 * Starts location gathering while holding the manager's lock. When EngineKeys.enabled is set, it
 * needs a live context, creates the GPS provider on first use and attaches the manager's listener.
 * It then starts collection, requests network-provider updates at most every 1000 ms or 10 m, and
 * adds the listener to the Wi-Fi locator.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.location.LocationManager;

import com.pririria.engine.EngineKeys;
import com.pririria.engine.GpsLocationProvider;

class StartupTask implements Runnable {
    final MobileLocusManager manager;

    StartupTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (manager) {
            if (EngineKeys.enabled) {
                Context ctx = (Context) manager.contextRef.get();

                // With no context, the singleton is cleared, shutdown is requested, and nothing
                // below is started.
                if (ctx == null) {
                    MobileLocusManager.instance = null;
                    manager.requestShutdown();
                    return;
                }
                if (manager.gpsProvider == null) {
                    manager.gpsProvider = new GpsLocationProvider(ctx);
                }
                manager.gpsProvider.addListener(manager.locationListener);
            }
            manager.startCollect();
            // Network updates are requested only when the manager holds a LocationManager.
            if (manager.locationManager != null) {
                manager.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000L, 10.0F, manager);
            }
            manager.wifiLocator.addLocationListener(manager.locationListener);
        }
    }
}
