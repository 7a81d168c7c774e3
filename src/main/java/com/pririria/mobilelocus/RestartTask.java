/*
 * Runnable whose only action is calling verify on the manager it holds.
 */
package com.pririria.mobilelocus;

class RestartTask implements Runnable {
    final MobileLocusManager manager;

    RestartTask(MobileLocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.verify();
    }
}
