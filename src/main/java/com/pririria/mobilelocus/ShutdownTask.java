/*
 * Undoes StartupTask once. While holding the verified flag's lock, and only if the flag is true,
 * it clears the flag and stops collection. It also detaches the listener from the GPS provider and
 * the Wi-Fi locator, and removes the manager from network updates.
 */
package com.pririria.mobilelocus;

class ShutdownTask implements Runnable {
    final MobileLocusManager manager;

    ShutdownTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (manager.verified) {
            if (manager.verified.get()) {
                manager.verified.set(false);
                manager.stopCollect();
                if (manager.gpsProvider != null) {
                    manager.gpsProvider.removeListener(manager.locationListener);
                }
                if (manager.locationManager != null) {
                    manager.locationManager.removeUpdates(manager);
                }
                manager.wifiLocator.removeLocationListener(manager.locationListener);
            }
            return;
        }
    }
}
