package com.pririria.geofence;

import android.content.Context;

/**
 * When the check passes, marks the fence status 4, looks for further unhandled ranges and starts a
 * stage-1 TriggerInTask. On stop it reloads the cell and rescans.
 */
class RangeCheckTask extends GeofenceTask {
    final UnhandledRangeTask owner;
    final FenceRegion fence3;
    
    RangeCheckTask(final UnhandledRangeTask owner, final Context context, final FenceRegion gfRegion, final FenceRegion fence3) {
        super(context, gfRegion);
        this.owner = owner;
        this.fence3 = fence3;
    }
    
    @Override
    void runCheck() {
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.owner.context);
            dba.openDatabase();
            dba.updateStatus(this.fence3.getIdentify().hashCode(), 4);
            dba.close();
        }
        this.owner.owner.scheduleUnhandledCheck();
        this.owner.owner.startTriggerIn(this.fence3);
    }
    
    @Override
    void onStop() {
        this.owner.owner.checkCurrentCell();
        this.owner.owner.scheduleUnhandledCheck();
    }
}
