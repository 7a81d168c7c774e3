/*
 * Base of the post-download merge jobs. Each instance registers itself in a map shared by all
 * fences, under a key built from its fence hash and stage, and startCheck schedules a MergeTask on
 * the instance's own single-thread scheduler. Through the map, other code can see whether a merge
 * is in flight and interrupt it; an interrupt deletes the fence's downloaded zip files and
 * per-stage MAC databases. When the merges finish, startMerge hands execute() to one shared
 * single-thread scheduler, so subclass work for different fences runs one job at a time.
 */
package com.pririria.geofence;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

abstract class FenceTask {
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Keyed by hashFileKey(fenceHash, stage) and guarded by synchronizing on the map itself.
     */
    private static final HashMap runningTasks = new HashMap<>();
    private static final ScheduledExecutorService mergeScheduler = Executors.newScheduledThreadPool(1);
    final Context context;
    final FenceRegion fence;
    /**
     * Equals identify.hashCode(), so interruptMerge can rebuild the same keys from an identify
     * string.
     */
    final int fenceHash;
    private final int stage;
    
    public FenceTask(final Context context, final FenceRegion fence, final int stage) {
        final int hash = fence.getIdentify().hashCode();
        this.fence = fence;
        this.fenceHash = hash;
        this.context = context;
        this.stage = stage;
    }
    
    static void interruptMerge(final String identify) {
        synchronized (FenceTask.runningTasks) {
            //interrupt running merge tasks
            for (int stage = 1; stage < 4; stage++) {
                String key = GeofenceTask.hashFileKey((long)identify.hashCode(), stage);
                FenceTask task = (FenceTask) runningTasks.get(key);
                if (task != null) {
                    runningTasks.remove(key);
                    Geofence.ignore(key + ":merge interrupt");
                    task.interrupt();
                }
            }
        }
    }
    
    static boolean isRunning(String key) {
        synchronized (FenceTask.runningTasks) {
            return runningTasks.get(key) != null;
        }
    }
    
    static void interruptAll() {
        synchronized (FenceTask.runningTasks) {
            Iterator<Map.Entry<String, FenceTask>> iterator = runningTasks.entrySet().iterator();
            while(iterator.hasNext())
            {
                FenceTask task = iterator.next().getValue();
                iterator.remove();
                if (task != null) {
                    Geofence.ignore(task.fence + "_" + task.stage + ":merge interrupt");
                    task.interrupt();
                }
            }
        }
    }
    
    /**
     * Called from removeTask, which already holds the runningTasks lock.
     */
    static void removeRunning(final String key) {
        FenceTask task = (FenceTask) runningTasks.get(key);
        if (task != null) {
            runningTasks.remove(key);
        }
    }
    
    void interrupt() {
        synchronized (FenceTask.runningTasks) {
            deleteFiles();
            removeTask();
        }
    }
    
    void removeTask() {
        synchronized (runningTasks) {
            // A stage 1 task clears keys 1 and 2, and a stage 3 task clears keys 3 and 4, which
            // are the stages each MergeTask chain passes through. shutdownNow then drops any merge
            // still queued on this task's scheduler.
            switch (this.stage) {
                case 1:
                    removeRunning(GeofenceTask.hashFileKey((long) this.fenceHash, 1));
                    removeRunning(GeofenceTask.hashFileKey((long) this.fenceHash, 2));
                    break;
                case 3:
                    removeRunning(GeofenceTask.hashFileKey((long) this.fenceHash, 3));
                    removeRunning(GeofenceTask.hashFileKey((long) this.fenceHash, 4));
                    break;
            }
            this.scheduler.shutdownNow();
        }
    }
    
    void register() {
        synchronized (FenceTask.runningTasks) {
            runningTasks.put(GeofenceTask.hashFileKey((long) this.fenceHash, this.stage), this);
        }
    }
    
    boolean isRegistered() {
        synchronized (FenceTask.runningTasks) {
            return isRunning(GeofenceTask.hashFileKey((long) this.fenceHash, this.stage));
        }
    }
    
    /**
     * Files are removed for all four stage keys. Each database is deleted under its MacDb lock, so
     * a MergeTask holding that lock finishes with the database before it goes.
     */
    void deleteFiles() {
        for (int i = 1; i <= 4; i++) {
            final String key = GeofenceTask.hashFileKey((long) this.fenceHash, i);
            context.getFileStreamPath(String.format("%s_gft.zip", key)).delete();
            context.getFileStreamPath(String.format("%s_gfd.zip", key)).delete();
            synchronized (MacDb.getLock(key)) {
                MacDb macdb = new MacDb(this.context, key);
                this.context.getDatabasePath(macdb.getDbName()).delete();
            }
        }
    }
    
    /**
     * Does nothing while this task's key is already registered. A stage 3 merge starts after 60 s,
     * and any other stage starts at once.
     */
    public void startCheck() {
        if (!this.isRegistered()) {
            this.register();
            int wait = 0;
            switch (this.stage) {
                case 3:
                    wait = 60;
                    break;
            }
            this.scheduler.schedule(new MergeTask(this, this.stage), wait, TimeUnit.SECONDS);
        }
    }

    abstract void execute();

    /**
     * execute is queued on the shared scheduler before this task's own scheduler is shut down, so
     * the shutdown does not cancel it.
     */
    void startMerge() {
        mergeScheduler.schedule(new FenceTaskRunner(this), 0, TimeUnit.SECONDS);
        removeTask();
    }
}
