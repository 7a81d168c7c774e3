/*
 * Moves one stage's downloaded data into the main fence database and then chains to the next
 * stage. If the stage's MAC database has a MAC table, its MACs are merged and the file is deleted;
 * otherwise location-area ids are read through RegionDb and merged. Stage 1 leads to stage 2 and
 * stage 3 to stage 4 on the task's own scheduler, and any other stage ends the chain through
 * startMerge.
 */
package com.pririria.geofence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

class MergeTask implements Runnable {
    final FenceTask task;
    final int stage;
    
    public MergeTask(final FenceTask task, final int stage) {
        this.task = task;
        this.stage = stage;
    }
    
    @Override
    public void run() {
        String key = GeofenceTask.hashFileKey((long) this.task.fenceHash, this.stage);
        Geofence.logEvent(this.task.context, this.task.fence.getIdentify(), this.stage, "marge");
        // Holding the per-key MacDb lock keeps deleteFiles from removing this database in the
        // middle of a merge.
        synchronized (MacDb.getLock(key)) {
            boolean deleteMacdb = false;
            MacDb macdb = new MacDb(this.task.context, key);
            // When the database file does not exist the merge is skipped, but the chain still
            // advances and reports success.
            if (this.task.context.getDatabasePath(macdb.getDbName()).exists()) {
                macdb.open();
                if (macdb.hasMacTable()) {
                    ArrayList macs = macdb.getMacs();
                    synchronized (GeofenceDbAdapter.LOCK) {
                        GeofenceDbAdapter dba = new GeofenceDbAdapter(this.task.context);
                        dba.openDatabase();
                        dba.updateMacs(macs, this.task.fenceHash);
                        dba.close();
                        deleteMacdb = true;
                    }
                } else {
                    HashSet lacs = RegionDb.loadLacs(task.context, key);
                    synchronized (GeofenceDbAdapter.LOCK) {
                        GeofenceDbAdapter dba = new GeofenceDbAdapter(task.context);
                        dba.openDatabase();
                        dba.updateLids(lacs, task.fenceHash);
                        dba.close();
                    }
                }
                macdb.close();
                // The database file is deleted only in the MAC-table case.
                if (deleteMacdb) {
                    this.task.context.getDatabasePath(macdb.getDbName()).delete();
                }
            }
        }
        Geofence.logStatusEvent(this.task.context, this.task.fence.getIdentify(), this.stage, "marge");
        Geofence.broadcastStatus(this.task.context, this.task.fence.getIdentify(), this.stage + ",merge success");
        Geofence.ignore(this.task.fence.getIdentify() + "_" + this.stage + ":merge success");
        switch (this.stage) {
            case 1:
                this.task.scheduler.schedule(new MergeTask(this.task, 2), 0, TimeUnit.SECONDS);
                break;
            case 3:
                this.task.scheduler.schedule(new MergeTask(this.task, 4), 0, TimeUnit.SECONDS);
                break;
            default:
                this.task.startMerge();
        }
    }
}
