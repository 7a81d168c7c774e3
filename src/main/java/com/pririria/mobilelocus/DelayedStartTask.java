/*
 * Runnable whose only action is calling verify on the manager it holds.
 */
package com.pririria.mobilelocus;

class DelayedStartTask implements Runnable {
    final MobileLocusManager manager;

    DelayedStartTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.verify();
    }
}
