package com.pririria.geofence;

import java.util.ArrayList;

/**
 * Resumes the exit check of an entered fence (status 2): its stage-3 TriggerOutTask merges the
 * exit data again, so the fence can still be left.
 */
class EventCheckTask implements Runnable {
    final GeofencePushEngine owner;

    EventCheckTask(final GeofencePushEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ArrayList gfRegions;
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.context);
            dba.openDatabase();
            gfRegions = dba.getRegisteredEvents();
            dba.close();
        }
        for (FenceRegion gfRegion : (ArrayList<FenceRegion>) gfRegions) {
            new TriggerOutTask(this.owner, this.owner.context, gfRegion, 3, gfRegion).startCheck();
        }
    }
}
