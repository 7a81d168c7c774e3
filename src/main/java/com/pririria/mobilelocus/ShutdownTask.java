package com.pririria.mobilelocus;

class ShutdownTask implements Runnable {
    final MobileLocusManager manager;

    ShutdownTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The verified flag makes teardown run once per verification. It is cleared before the
        // registrations StartupTask made are undone.
        synchronized (manager.verified) {
            if (manager.verified.get()) {
                manager.verified.set(false);
                manager.stopCollect();
                if (manager.cellEngine != null) {
                    manager.cellEngine.removeListener(manager.locationListener);
                }
                if (manager.locationManager != null) {
                    manager.locationManager.removeUpdates(manager);
                }
                manager.cache.removeLocationListener(manager.locationListener);
            }
            return;
        }
    }
}
