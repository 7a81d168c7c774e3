/*
 * Runnable whose only action is calling verify on the manager it holds.
 */
package com.pririria.mobilelocus;

class StartTask implements Runnable {
    final MobileLocusManager manager;

    StartTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.verify();
    }
}
