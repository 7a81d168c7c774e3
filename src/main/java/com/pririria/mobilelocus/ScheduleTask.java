/*
 * Queues a ListenerNotifyTask on the manager's scheduler with zero delay, so one-shot listeners
 * are not called on the caller's thread.
 */
package com.pririria.mobilelocus;

import java.util.concurrent.TimeUnit;

class ScheduleTask implements Runnable {
    final MobileLocusManager manager;

    ScheduleTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.scheduler.schedule(new ListenerNotifyTask(this), 0, TimeUnit.SECONDS);
    }
}
