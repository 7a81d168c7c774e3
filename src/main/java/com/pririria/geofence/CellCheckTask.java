/*
 * Takes the oldest queued cell and matches it against the fences cached for its location area, or
 * reloads that area from the database when it is not cached. After a cell is handled it reposts
 * itself, so the queue keeps draining one cell per pass.
 */
package com.pririria.geofence;

import com.pririria.engine.Cellinfo;

import java.util.HashSet;

class CellCheckTask implements Runnable {
    final GeofencePushEngine owner;
    
    CellCheckTask(final GeofencePushEngine owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        long start = System.currentTimeMillis();
        Cellinfo cell = null;
        if (this.owner.pendingCells.size() != 0) {
            cell = (Cellinfo) this.owner.pendingCells.get(0);
        }
        if (cell != null) {
            this.owner.pendingCells.remove(0);
    	    final int cid = cell.getCellID();
    	    final int lac = cell.getLac();
    	    synchronized (this.owner.fencesByLac) {
                // A loadTimes entry marks the area as cached. Without one, reloadLac replaces the
                // cache with this area and queues the current cell again.
                if (this.owner.loadTimes.get(lac) != null) {
                    final HashSet fences = GeofencePushEngine.fencesFor(this.owner, lac, cid);
                    // Neighbouring cells are tagged cell_n and serving cells cell.
                    this.owner.checkFences(fences, "cell" + (cell.isNeighbroing() ? "_n" : ""));
                } else {
                    this.owner.reloadLac(lac);
                }
            }
            this.owner.scheduleCellCheck();
        }
        Geofence.logTimedEvent(this.owner.context, System.currentTimeMillis()+"", 0, "checkCellinfo", start);
        start = System.currentTimeMillis();
    }
}
