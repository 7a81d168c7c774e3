/*
 * Stage 3 merge job that checkFences starts after an entry event. Once its merges, delayed by 60
 * s, are done, it reports readiness and refreshes the Wi-Fi and cell state.
 */
package com.pririria.geofence;

import android.content.Context;

class TriggerOutTask extends FenceTask {
    final GeofencePushEngine owner;
    final FenceRegion region;
    
    TriggerOutTask(final GeofencePushEngine owner, final Context context, final FenceRegion fence, final int stage, final FenceRegion region) {
        super(context, fence, stage);
        this.owner = owner;
        this.region = region;
    }
    
    @Override
    void execute() {
        Geofence.broadcastStatus(this.owner.context, this.region.getIdentify(), "ready for trigger out");
	    owner.scanWifi();
	    owner.checkCurrentCell();
    }
}
