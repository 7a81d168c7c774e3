/*
 * Base for fence checks that run one at a time: static state (running, current, startedAt,
 * scheduler) records the single active task, and every change to it synchronizes on the running
 * flag. start claims that slot, sets a five-minute CHECK_TIMEOUT alarm to GeofenceService and runs
 * a FenceCheckTask with attempt 1 on a fresh single-thread scheduler; later attempts arrive
 * through dispatchCheck or the CHECK_WAIT alarms set by scheduleAlarm. finish frees the slot and
 * cancels the timeout alarm, while onTimeout deletes the event, broadcasts a register timeout and
 * stops the task through StopRunnable on the shared EXECUTOR. Subclasses supply runCheck and
 * onStop.
 */
package com.pririria.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pririria.util.FileCopier;
import com.pririria.util.LocalBroadcastManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class GeofenceTask
{
   /**
    * Shared by all tasks and never shut down here, unlike scheduler, so restart and stop jobs
    * queued on it survive cancelCurrent.
    */
   private final  static ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);
   
   /**
    * Per-run pool; start and cancelCurrent shut it down with shutdownNow, which interrupts a check
    * in progress.
    */
   private static ScheduledExecutorService scheduler = null;
   private static AtomicBoolean running = new AtomicBoolean(false);
   private static long startedAt = 0l;
   static GeofenceTask current = null;
   final private int fenceHash;
   final FenceRegion fence;

   final Context context;

   long lastCheck = -1;
   
   public GeofenceTask(Context context, FenceRegion fence)
   {
      this.fenceHash = fence.getIdentify().hashCode();
      this.fence = fence;
      this.context = context;
   }
   
   // key used to name one part of a fence db file
   static String hashFileKey(long event_id, int idx)
   {
      // For event 5 and part 2 this hashes the string "5_2"; the decimal hashCode, possibly
      // negative, is the key.
      return String.valueOf((String.valueOf(event_id) + "_" + String.valueOf(idx)).hashCode());
   }

   abstract void runCheck();
   abstract void onStop();

   static void cancelCurrent()
   {
      synchronized (running)
      {
         // Does nothing when no task runs; otherwise it needs current set, since finish reads
         // current.
         if(running.get())
         {
            Geofence.ignore(current.fence.getIdentify() + ":interrupt");
            scheduler.shutdownNow();
            scheduler = null;
            finish();
         }
      }
   }

   static void cancelIfCurrent(int fenceHash)
   {
      synchronized (running)
      {
         // Java monitors are reentrant, so cancelCurrent can take running again while this method
         // holds it.
         if(running.get() && current.fenceHash == fenceHash)
            cancelCurrent();
      }
   }
   
   static void setCurrent(GeofenceTask t)
   {
      synchronized (running)
      {
         running.set(true);
         startedAt = System.currentTimeMillis();
         current = t;
      }
   }
   
   static void dispatchTimeout(String identify)
   {
      if(current != null)
         current.onTimeout(identify);
   }
   
   static void finish()
   {
      synchronized (running)
      {
         running.set(false);
         startedAt = -1;
         // cancel only removes the alarm start set if this PendingIntent matches it: same
         // component, action and request code 0, with extras ignored in the match.
         Intent i = new Intent(current.context, GeofenceService.class);
         i.setAction("com.pririria.geofence.action.CHECK_TIMEOUT");
         i.putExtra("identify", current.fence.getIdentify());
         PendingIntent alarmIntent = PendingIntent.getService(current.context, 0, i, PendingIntent.FLAG_ONE_SHOT);

         AlarmManager alarmManager = (AlarmManager)current.context.getSystemService(Context.ALARM_SERVICE);
         alarmManager.cancel(alarmIntent);

         Geofence.ignore(current.fence.getIdentify() + ":setDone");
         
         // From here on, dispatchCheck and dispatchTimeout do nothing.
         current = null;
      }
      
   }
   
   static void dispatchCheck(int attempt)
   {
      if(current != null)
         current.scheduleCheck(attempt);
   }
   
   private void scheduleCheck(int attempt)
   {
      // Runs on the per-run scheduler, so shutting that scheduler down drops attempts still
      // queued.
      scheduler.schedule(new FenceCheckTask(this, attempt), 0, TimeUnit.SECONDS);
   }
   
   final boolean isExpired()
   {
      synchronized (running)
      {
         // startedAt is -1 after finish, so an idle state always counts as expired; 5*60*1000 is
         // 300000 ms, the same span as the timeout alarm in start.
         return System.currentTimeMillis() - startedAt > 5 * 60 * 1000;
      }
   }

   final void finishAndRestart()
   {
      // The slot is freed before a new check of this task is queued on EXECUTOR under a wake lock.
      finish();
      EXECUTOR.schedule(new CheckRunnable(this), 0, TimeUnit.SECONDS);
   }
   
   void scheduleAlarm(int attempt, int seconds)
   {
      Intent i = new Intent(context, GeofenceService.class);
      i.setAction("com.pririria.geofence.action.CHECK_WAIT");
      i.putExtra("status", attempt);
      // This alarm uses the CHECK_WAIT action rather than CHECK_TIMEOUT, so the two alarms don't
      // replace each other, even with request code 0.
      PendingIntent alarmIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * seconds), alarmIntent);
   }
   
   boolean copyFenceFile(int part, String fencePath)
   {
      // For part 0 of event 5 the name is the hashCode of "5_0" followed by "_gf.db".
      String fenceFile = String.format("%s_gf.db", GeofenceTask.hashFileKey((long) fenceHash, part));
      return (FileCopier.copy(context, fencePath, fenceFile));
   }
   
   void onTimeout(String identify)
   {
      // Acts only when the alarm's identify is this task's, so a late timeout for another fence is
      // ignored.
      if(this.fence.getIdentify().equals(identify))
      {
         Geofence.ignore(current.fence.getIdentify() + ":timeout");
         
         // The whole open, delete and close runs under the shared adapter LOCK, as resetDatabase
         // does.
         synchronized (GeofenceDbAdapter.LOCK)
         {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(context);
            dba.openDatabase();
            dba.deleteEvent(fenceHash);
            dba.close();
         }
         Intent localIntent = new Intent().setAction("com.pririria.geofence.ACTION_EVENT_REGISTER_TIMEOUT");
         fence.fillIntent(localIntent);
         LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

         // The stop runs on EXECUTOR, not on the scheduler that cancelCurrent shuts down.
         EXECUTOR.schedule(new StopRunnable(this), 0, TimeUnit.SECONDS);
      }
   }

   public void start()
   {
      synchronized (running)
      {
         // A start while another task runs does nothing, so only one fence is checked at a time.
         if(!running.get())
         {
            setCurrent(this);

            Geofence.ignore(fence.getIdentify() + ":start");

            // A scheduler left from an earlier run is shut down before a new one replaces it.
            if(scheduler != null)
            {
               scheduler.shutdownNow();
               scheduler = null;
            }
            
            // 5 mins timeout
            scheduler = Executors.newScheduledThreadPool(1);
            
            Intent i = new Intent(context, GeofenceService.class);
            i.setAction("com.pririria.geofence.action.CHECK_TIMEOUT");
            i.putExtra("identify", fence.getIdentify());
            PendingIntent alarmIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 60 * 1000), alarmIntent);

            // tell client that it starts checking the fence now.
            Geofence.broadcastStatus(context, fence.getIdentify(), "start_checking");

            // The first check runs at once with attempt 1.
            scheduler.schedule(new FenceCheckTask(this, 1), 0, TimeUnit.SECONDS);
         }
      }
   }
}
