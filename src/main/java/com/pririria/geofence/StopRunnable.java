/*
 * Cancels the active check task, then calls onStop on the given task.
 */
package com.pririria.geofence;

class StopRunnable implements Runnable
{
   final GeofenceTask task;
   StopRunnable(GeofenceTask task){ this.task = task; }

   @Override
   public void run()
   {
      GeofenceTask.cancelCurrent();
      task.onStop();
   }
}
