/*
 * When the manager's context reference still yields a context, clears LocationCollector's cache
 * and schedules an upload. Otherwise it clears the manager singleton and asks the manager to shut
 * down.
 */
package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.mobilelocus.collection.LocationCollector;

class CollectTask implements Runnable {
    final MobileLocusManager manager;

    CollectTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Context ctx = (Context) manager.contextRef.get();

        if (ctx == null) {
            MobileLocusManager.instance = null;
            manager.requestShutdown();
        } else {
            LocationCollector.resetCache(ctx);
            LocationCollector.scheduleUpload(ctx);
        }
    }
}
