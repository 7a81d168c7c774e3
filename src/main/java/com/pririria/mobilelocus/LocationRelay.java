/*
 * Listener that ignores the location it is given and passes the manager's getCurrentLocation
 * result to updateLocation instead.
 */
package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

class LocationRelay implements HxLocationListener {
    final MobileLocusManager manager;

    LocationRelay(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(HxLocation location) {
        manager.updateLocation(manager.getCurrentLocation());
    }
}
