/*
 * Wraps a FenceTask so that its execute() can be submitted to the shared merge scheduler.
 */
package com.pririria.geofence;

class FenceTaskRunner implements Runnable {
    final FenceTask task;
    
    FenceTaskRunner(final FenceTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        this.task.execute();
    }
}
