/*
 * Drains the MACs the engine has collected into an array, looks up in the database the fence ids
 * tied to any of them, and hands that set to checkFences with the tag mac. The pending set is
 * copied and cleared under its own lock, so new Wi-Fi results can keep arriving while the database
 * lookup runs.
 */
package com.pririria.geofence;

import java.util.HashSet;

class MacCheckTask implements Runnable {
    final GeofencePushEngine owner;
    
    MacCheckTask(final GeofencePushEngine owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        final long start = System.currentTimeMillis();
        String[] macs;
        synchronized (this.owner.pendingMacs) {
            macs = new String[this.owner.pendingMacs.size()];
            int i = 0;
            final StringBuilder sb = new StringBuilder();
            for (final String addr : (HashSet<String>) this.owner.pendingMacs) {
                macs[i] = addr;
                sb.append(addr).append("_");
                i++;
            }
            // Clearing inside the same lock means each queued MAC is looked up by one pass only.
            this.owner.pendingMacs.clear();
        }
        HashSet set = null;
        synchronized (GeofenceDbAdapter.LOCK) {
            final GeofenceDbAdapter dba = new GeofenceDbAdapter(this.owner.context);
            dba.openDatabase();
            set = dba.getEventIdsByMacs(macs);
            dba.close();
        }
        Geofence.logTimedEvent(this.owner.context, System.currentTimeMillis()+"", 0, "checkMac", start);
        System.currentTimeMillis();
        if (!"".equals(set)) {
            this.owner.checkFences(set, "mac");
        }
    }
}
