/*
 * Runs on the engine's handler thread to find fences that need a range check. It reads the pending
 * fences and the next start time from the database, arms a one-shot CHECK_EVENT alarm for that
 * time, and starts a RangeCheckTask for each pending fence.
 */
package com.pririria.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

class UnhandledRangeTask implements Runnable {
    final GeofencePushEngine owner;
    
    UnhandledRangeTask(final GeofencePushEngine owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // The database is reset before it is read.
        GeofenceDbAdapter.resetDatabase(this.owner.context);
        ArrayList gfRegions = null;
        long nextStartingTs;
        long start = System.currentTimeMillis();
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.context);
            dba.openDatabase();
            gfRegions = dba.getNextPendingEvent();
            nextStartingTs = dba.getNextStartingTs();
            dba.close();
        }
        // A value of -1 means there is no upcoming start time, so no alarm is set.
        if (nextStartingTs != -1) {
            Intent serviceIntent = new Intent(this.owner.context, GeofenceService.class);
            serviceIntent.setAction("com.pririria.geofence.action.CHECK_EVENT");
            serviceIntent.putExtra("CkeckMinTs", nextStartingTs);
            PendingIntent pi = PendingIntent.getService(this.owner.context, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
            this.owner.alarmManager.set(AlarmManager.RTC_WAKEUP, nextStartingTs, pi);
        }
        // Each fence's log entry carries the time elapsed since this pass began.
        for (FenceRegion gfRegion : (ArrayList<FenceRegion>) gfRegions) {
            Geofence.logTimedEvent(owner.context, gfRegion.getIdentify(), 0, "checkUnhandledRange", start);
            new RangeCheckTask(this, this.owner.context, gfRegion, gfRegion).start();
        }
    }
}
