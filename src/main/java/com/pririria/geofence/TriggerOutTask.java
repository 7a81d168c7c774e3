package com.pririria.geofence;

import android.content.Context;

/**
 * Stage-3 task. After merges 3 and 4, it rescans wifi and reloads the current cell so the new data
 * is matched.
 */
class TriggerOutTask extends FenceTask {
    final GeofencePushEngine owner;
    final FenceRegion fence2;
    
    TriggerOutTask(final GeofencePushEngine owner, final Context context, final FenceRegion fence, final int stage, final FenceRegion fence2) {
        super(context, fence, stage);
        this.owner = owner;
        this.fence2 = fence2;
    }
    
    @Override
    void execute() {
        Geofence.broadcastStatus(this.owner.context, this.fence2.getIdentify(), "ready for trigger out");
	    owner.scanWifi();
	    owner.checkCurrentCell();
    }
}
