/*
 * Matches the device's changing cell and Wi-Fi observations against stored fences and raises fence
 * events. The listeners queue cells in pendingCells and MACs in pendingMacs, then post
 * CellCheckTask or MacCheckTask onto a single handler thread. Those tasks look up fence ids and
 * pass them to checkFences, which consumes the events of started fences from the database,
 * broadcasts and uploads them, and starts a TriggerOutTask when needed. start and stop bring up
 * and tear down the handler thread, the listeners and a repeating CHECK_ALIVE alarm. The schedule
 * methods post nothing while the engine is stopped.
 */
package com.pririria.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.engine.OnCellinfoChangeListener;
import com.pririria.engine.OnWifiChangeListener;
import com.pririria.engine.Wifiinfo;
import com.pririria.util.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

class GeofencePushEngine implements OnCellinfoChangeListener, OnWifiChangeListener {
    private android.os.HandlerThread handlerThread;
    Handler handler;
    /**
     * Caches one location area at a time. Each lac maps to a map from cell id to a set of fence
     * ids, where key -1 holds the fences for the whole area.
     */
    HashMap fencesByLac = new HashMap();
    Context context;
    /**
     * Maps lac to its load time in ms, and presence means the area is cached. Both maps are
     * cleared and refilled together under the fencesByLac lock.
     */
    HashMap loadTimes = new HashMap();
    private AtomicBoolean running = new AtomicBoolean(false);
    AlarmManager alarmManager;
    /**
     * Cells waiting for CellCheckTask, which removes them from index 0, oldest first.
     */
    ArrayList pendingCells = new ArrayList();
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final Runnable cellCheck = new CellCheckTask(this);
    /**
     * MACs gathered since the last MacCheckTask pass, guarded by synchronizing on the set itself.
     */
    HashSet pendingMacs = new HashSet();
    private final Runnable macCheck = new MacCheckTask(this);
    private final Runnable rangeCheck = new UnhandledRangeTask(this);
    private final Runnable eventCheck = new EventCheckTask(this);
    
    public GeofencePushEngine(final Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
    }
    
    /**
     * Returns the count that reloadLac last stored under c, or 0 if none has been stored.
     */
    static int getSavedCellCount(final Context context) {
        return context.getSharedPreferences("hx_gfe", Context.MODE_PRIVATE).getInt("c", 0);
    }
    
    /**
     * Unions the area-wide set under key -1 with the set for this cell id. For example, lac 10
     * cached as {-1:{a}, 5:{b}} with cell 5 gives {a, b}; an uncached lac gives an empty set.
     */
    private synchronized HashSet getFencesFor(final int lac, final int cellid) {
        HashSet set = new HashSet();
        HashMap map = (HashMap)this.fencesByLac.get(lac);
        if (map != null) {
            HashSet lacSet = (HashSet)map.get(-1);
            HashSet cidSet = (HashSet)map.get(cellid);
            if (lacSet != null) {
                set.addAll(lacSet);
            }
            if (cidSet != null) {
                set.addAll(cidSet);
            }
        }
        return set;
    }
    
    // lets CellCheckTask reach the private lookup
    static HashSet fencesFor(final GeofencePushEngine engine, final int lac, final int cellid) {
        return engine.getFencesFor(lac, cellid);
    }
    
    static long getSavedLidCount(final Context context) {
        return context.getSharedPreferences("hx_gfe", Context.MODE_PRIVATE).getLong("a", 0L);
    }
    
    /**
     * The upload runs on the handler thread, and UploadCallback reposts it after 10 s on error.
     */
    private void postUpload(final FenceRegion gfRegion) {
        final TriggerRequest uploadTask = new TriggerRequest(this.context, gfRegion);
        uploadTask.setListener(new UploadCallback(this, uploadTask));
        this.handler.post(uploadTask);
    }
    
    final void scanWifi() {
        final HxWifiEngine wifi = HxWifiEngine.getInstance(this.context);
        wifi.scan();
    }
    
    /**
     * Removing before posting keeps at most one cell check waiting in the queue, however many
     * cells arrive.
     */
    final void scheduleCellCheck() {
        synchronized (this.cellCheck) {
            if (this.isRunning()) {
                this.handler.removeCallbacks(this.cellCheck);
                this.handler.post(this.cellCheck);
            }
        }
    }
    
    /**
     * Reads the area's fence map and the total lid count under the database lock and saves both
     * counts to hx_gfe. It then makes this area the only cached one and queues the current valid
     * cell again so it is checked against the fresh cache.
     */
    protected void reloadLac(final int lac) {
        long startts = System.currentTimeMillis();
        long lidCount;
        HashMap fencemap;
        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(this.context);
            dba.openDatabase();
            fencemap = dba.loadFenceMap(lac);
            lidCount = dba.countLids();
            dba.close();
            this.context.getSharedPreferences("hx_gfe", Context.MODE_PRIVATE).edit().putLong("a", lidCount).commit();
            // c stores the number of keys in the map, including any -1 area key.
            this.context.getSharedPreferences("hx_gfe", Context.MODE_PRIVATE).edit().putInt("c", fencemap.size()).commit();
        }
        synchronized (this.fencesByLac) {
            this.fencesByLac.clear();
            this.loadTimes.clear();
            this.fencesByLac.put(lac, fencemap);
            this.loadTimes.put(lac, System.currentTimeMillis());
        }
        Geofence.logTimedEvent(this.context, System.currentTimeMillis()+"", 0, "reloadLac", startts);
        startts = System.currentTimeMillis();
        final Cellinfo cell = HxCellEngine.getInstance(this.context).getVaildCellifo();
        if (cell != null) {
            this.pendingCells.add(cell);
            this.scheduleCellCheck();
        }
    }
    
    /**
     * Fence ids are passed as decimal strings of identify.hashCode(), the form that checkFences
     * parses back into an int.
     */
    void checkLocation(final Location location) {
        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(this.context);
            dba.openDatabase();
            ArrayList events = dba.findEventsNear(location.getLatitude(), location.getLongitude());
            dba.close();
            HashSet set = new HashSet();
            Iterator iterator = events.iterator();
            while (iterator.hasNext())
            {
                Region gfEvent = (Region) iterator.next();
                set.add(Integer.toString(gfEvent.getIdentify().hashCode()));
            }
            this.checkFences(set, "loc");
        }
    }
    
    void startTriggerIn(final FenceRegion gfRegion) {
        new TriggerInTask(this, this.context, gfRegion, 1, gfRegion).startCheck();
    }
    
    /**
     * For each id string, ids that do not parse are skipped, expired fences are deleted, and
     * started fences have their pending event consumed, with the returned type set on the fence.
     * Broadcast and upload are skipped only for type 1 on a fence with getUserFence 2. Type 1 on a
     * fence whose getUserFence is not 1 sets the status to 2 and later starts a stage 3
     * TriggerOutTask.
     */
    void checkFences(final HashSet set, final String tag) {
        if (set.size() == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        boolean hasDeleted = false;
        ArrayList updateRegions = new ArrayList();
        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(this.context);
            dba.openDatabase();
            for (Object id : set) {
                String fenceKey = (String)id;
                if (!(fenceKey == null || fenceKey.equals(""))) {
                    int fId = 0;
                    try {
                        fId = Integer.valueOf(fenceKey);
                    } catch (Exception e) {
                        continue;
                    }
                    FenceRegion fence = dba.getEvent((long) fId);
                    if (fence != null) {
                        if (fence.isExpired()) {
                            dba.deleteEvent(fId);
                            hasDeleted = true;
                        } else {
                            if (fence.isStarted()) {
                                hasDeleted = true;
                                int onEvent = dba.consumeEvent(fId);
                                fence.setFenceType(onEvent);
                                Log.d("geofence", "onEventTriggered:" + String.format("%s%s", fence.getIdentify(), fence.getFenceType() == 1 ? "\u9032" : "\u51fa"));
                                if (onEvent != 1 || fence.getUserFence() != 2) {
                                    Intent intent = new Intent().setAction("com.pririria.geofence.EVENT_TRIGGERED");
                                    fence.fillIntent(intent);
                                    intent.putExtra("tag", tag);
                                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                                    this.postUpload(fence);
                                }
                                if (onEvent == 1 && fence.getUserFence() != 1) {
                                    // This thread already holds GeofenceDbAdapter.LOCK, and Java
                                    // locks are reentrant, so the nested block does not block.
                                    synchronized (GeofenceDbAdapter.LOCK) {
                                        GeofenceDbAdapter db = new GeofenceDbAdapter(this.context);
                                        db.openDatabase();
                                        db.updateStatus(fence.getIdentify().hashCode(), 2);
                                        db.close();
                                    }
                                    updateRegions.add(fence);
                                }
                            }
                        }
                    }
                }
            }
            dba.close();
        }
        Geofence.logTimedEvent(this.context, System.currentTimeMillis()+"", 0, "onMatchEventIds", start);
        FenceRegion fence;
        TriggerOutTask job;
        // Trigger-out tasks start only after the database lock is released.
        for (Object gfRegion : updateRegions) {
            fence = (FenceRegion)gfRegion;
            job = new TriggerOutTask(this, this.context, fence, 3, fence);
            job.startCheck();
        }
        // hasDeleted is also set when an event is consumed, so any database change rebuilds the
        // cache from the current cell.
        if (hasDeleted) {
            this.checkCurrentCell();
        }
    }
    
    public boolean isRunning() {
        synchronized (this.running) {
            return this.running.get();
        }
    }
    
    /**
     * Returns at once while stopped; otherwise it starts a Wi-Fi scan and queues a cell check and
     * a pending-fence scan.
     */
    void restartChecks() {
        synchronized (this.running) {
            if (!this.running.get()) {
                return;
            }
        }
        this.scanWifi();
        this.scheduleCellCheck();
        this.scheduleUnhandledCheck();
    }
    
    /**
     * Deletes expired events and then queues a scan for pending fences, but only while started.
     */
    public void refreshFences() {
        synchronized (this.running) {
            if (!this.running.get()) {
                return;
            }
        }
        synchronized (GeofenceDbAdapter.LOCK) {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(this.context);
            dba.openDatabase();
            dba.deleteExpiredEvents();
            dba.close();
            this.scheduleUnhandledCheck();
        }
    }
    
    protected void checkCurrentCell() {
        Cellinfo cell = HxCellEngine.getInstance(this.context).getVaildCellifo();
	    if (cell != null) {
            this.reloadLac(cell.getLac());
	    }
    }
    
    /**
     * Each start replaces the scheduler and the handler thread, registers the Wi-Fi listener with
     * 240000 and the cell listener, and cleans out expired fences. running is set first because
     * refreshFences returns early while stopped.
     */
    public synchronized void start() {
        synchronized (this.running) {
            if (!this.running.get()) {
                this.running.set(true);
                this.scheduler.shutdownNow();
                this.scheduler = Executors.newScheduledThreadPool(1);
                this.handlerThread = new android.os.HandlerThread(this.getClass().getPackage() + "GeoFencePushEngine");
                this.handlerThread.start();
                this.handler = new Handler(this.handlerThread.getLooper());
                HxWifiEngine.getInstance(context).registerListener(this, 240000);
                HxCellEngine.getInstance(context).registerListener(this);
                refreshFences();
                Intent intent = new Intent(this.context, GeofenceService.class);
                intent.setAction("com.pririria.geofence.action.CHECK_ALIVE");
                PendingIntent pi = PendingIntent.getService(this.context, 0, intent, 0);
                this.alarmManager.cancel(pi);
                // The first CHECK_ALIVE fires 5 s from now, then repeats
                // every 240000 ms (4 minutes). The cancel first avoids a duplicate alarm.
                this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L, 240000L, pi);
            }
        }
    }
    
    /**
     * The scheduler is shut down even when the engine is already stopped. The rest runs only on a
     * started engine: quitting the looper drops the checks still queued, and
     * GeofenceTask.cancelCurrent is called before running is cleared.
     */
    public synchronized void stop() {
        synchronized (this.running) {
            this.scheduler.shutdownNow();
            if (this.running.get()) {
                HxCellEngine.getInstance(this.context).removeListener(this);
                HxWifiEngine.getInstance(this.context).removeListener(this);
                this.handlerThread.getLooper().quit();
                Intent intent = new Intent(this.context, GeofenceService.class);
                intent.setAction("com.pririria.geofence.action.CHECK_ALIVE");
                PendingIntent pi = PendingIntent.getService(this.context, 0, intent, 0);
                this.alarmManager.cancel(pi);
                GeofenceTask.cancelCurrent();
                this.running.set(false);
            }
        }
    }
    
    void scheduleUnhandledCheck() {
        synchronized (this.rangeCheck) {
            if (this.isRunning()) {
                this.handler.removeCallbacks(this.rangeCheck);
                this.handler.post(this.rangeCheck);
            }
        }
    }
    
    void scheduleEventCheck() {
        synchronized (this.eventCheck) {
            if (this.isRunning()) {
                this.handler.removeCallbacks(this.eventCheck);
                this.handler.post(this.eventCheck);
            }
        }
    }
    
    @Override
    public void onCellinfoChange(Cellinfo change) {
        // Neighbouring cells are ignored here, so only the serving cell is queued.
        if (!change.isNeighbroing()) {
            this.pendingCells.add(change);
            this.scheduleCellCheck();
        }
    }
    
    @Override
    public void onWifiInfoChange(Wifiinfo[] changes) {
        synchronized (this.pendingMacs) {
            for (Wifiinfo wifi : changes) {
                this.pendingMacs.add(wifi.getMac());
            }
        }
        synchronized (this.macCheck) {
            if (this.isRunning()) {
                this.handler.removeCallbacks(this.macCheck);
                // Each Wi-Fi change restarts a 1 s delay, so a burst of scan results is checked in
                // a single MacCheckTask pass.
                this.handler.postDelayed(this.macCheck, 1000);
            }
        }
    }
}
