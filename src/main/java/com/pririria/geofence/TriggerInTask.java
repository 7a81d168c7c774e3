/*
 * Stage 1 merge job that the engine starts for a fence. Once both merge stages finish, execute
 * sets the fence status to 1, reports add success, and starts a Wi-Fi scan and a reload of the
 * current cell's area so the new data is used right away.
 */
package com.pririria.geofence;

import android.content.Context;

class TriggerInTask extends FenceTask {
    final GeofencePushEngine owner;
    final FenceRegion region;
    
    TriggerInTask(final GeofencePushEngine owner, final Context context, final FenceRegion fence, final int stage, final FenceRegion region) {
        super(context, fence, stage);
        this.owner = owner;
        this.region = region;
    }

    @Override
    void execute() {
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.context);
            dba.openDatabase();
            dba.updateStatus(this.region.getIdentify().hashCode(), 1);
            dba.close();
        }
        Geofence.broadcastStatus(this.owner.context, this.region.getIdentify(), "add success");
	    owner.scanWifi();
	    owner.checkCurrentCell();
    }

}
