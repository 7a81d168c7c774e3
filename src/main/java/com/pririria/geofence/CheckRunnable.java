/*
 * Runs a task's check under a partial wake lock, which keeps the CPU awake, and prints any
 * exception the check throws.
 */
package com.pririria.geofence;

import android.content.Context;
import android.os.PowerManager;

class CheckRunnable implements Runnable
{
   final GeofenceTask task;
   CheckRunnable(GeofenceTask task){ this.task = task;}

   @Override
   public void run()
   {
      PowerManager pm = (PowerManager) task.context.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
      try
      {
         wl.acquire();
         task.runCheck();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         // Released in finally, so a throwing check still lets the CPU sleep.
         wl.release();
      }
   }
}
