/*
 * Under the manager's lock, calls each one-shot listener with the manager's last location and
 * removes it from singleListeners. It then calls removeLocationListener with null outside the
 * lock.
 */
package com.pririria.mobilelocus;

import java.util.Iterator;

class ListenerNotifyTask implements Runnable {
    final ScheduleTask parent;

    ListenerNotifyTask(ScheduleTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        synchronized (parent.manager) {
            Iterator it = parent.manager.singleListeners.iterator();
            while (it.hasNext()) {
                HxLocationListener listener = (HxLocationListener) it.next();
                listener.onLocationChanged(parent.manager.lastLocation);
                it.remove();
            }
        }
        parent.manager.removeLocationListener(null);
    }
}
