/*
 * GeofenceTask for a fence that UnhandledRangeTask found pending. When its check runs, it sets the
 * fence status to 4, queues a new pending-fence scan and starts trigger-in tracking. When it
 * stops, it reloads the current cell's area and scans again.
 */
package com.pririria.geofence;

import android.content.Context;

class RangeCheckTask extends GeofenceTask {
    /**
     * owner.owner is the push engine.
     */
    final UnhandledRangeTask owner;
    final FenceRegion region;
    
    RangeCheckTask(final UnhandledRangeTask owner, final Context context, final FenceRegion gfRegion, final FenceRegion region) {
        super(context, gfRegion);
        this.owner = owner;
        this.region = region;
    }
    
    @Override
    void runCheck() {
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.owner.context);
            dba.openDatabase();
            dba.updateStatus(this.region.getIdentify().hashCode(), 4);
            dba.close();
        }
        this.owner.owner.scheduleUnhandledCheck();
        this.owner.owner.startTriggerIn(this.region);
    }
    
    @Override
    void onStop() {
        this.owner.owner.checkCurrentCell();
        this.owner.owner.scheduleUnhandledCheck();
    }
}
