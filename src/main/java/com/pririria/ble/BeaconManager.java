/*
 * Singleton that watches for registered beacons and fires callbacks when one is seen. Beacons live
 * both in an in-memory map and in BeaconStorage, and one-shot listeners are kept in a map from key
 * to a list of entries. Adding a beacon or a listener starts the BleScanner on the first call.
 * Each scan record arrives through onCatchBeaconRecord, which first tries the stored beacons in
 * tryTrigger and, only if none fires, the waiting listeners. A triggered beacon is removed from
 * storage and from the map, so it does not fire again unless added again.
 */
package com.pririria.ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class BeaconManager implements BeaconRecordListener {
  private static BeaconManager instance;
  /**
   * Raw map from "uuid,major,minor" key to BeaconInfo, guarded by its own monitor.
   */
  private final HashMap beacons = new HashMap();
  private final BeaconRssiManager rssiTracker;
  private Context context;
  
  // Scan beacon logic
  private BleScanner scanner;
  private final AtomicBoolean scanning = new AtomicBoolean(false);
  private BeaconManagerListener listener = null;
  /**
   * Raw map from key to an ArrayList of ListenerEntry, guarded by its own monitor.
   */
  private final HashMap beaconListeners = new HashMap();

  private BeaconManager(Context context) {
    this.context = context.getApplicationContext();
    // The scanner gets the caller's context, not the application context stored above.
    scanner = new BleScanner(context);
    // Scans 3 s in every 30 s: StartScanTask stops the scan after scanWindow, and StopScanTask
    // restarts it after scanPeriod minus scanWindow, here 27 s.
    scanner.setScanTimes(30000, 3000);
    
    this.rssiTracker = new BeaconRssiManager(this.context);
    
    // Load from storage, make up to BeaconInfo list.
    BeaconStorage storage = new BeaconStorage(this.context);
    @SuppressWarnings("unchecked")
    ArrayList<BeaconInfo> infoList = (ArrayList<BeaconInfo>) storage.loadAll();
    for(BeaconInfo info : infoList){
      // Skip beacon info whose end time has passed (one with no end, -1, stays).
      if( info.getEndTs() != -1 && info.getEndTs() < System.currentTimeMillis() ) {
        storage.save(info);
        continue;
      }
      
      synchronized (beacons) {
        beacons.put(info.getKey(), info);
      }
    }
  }

  /**
   * Test-and-set under the lock so scanner.start runs only on the first call; this class never
   * clears the flag, so later calls do nothing.
   */
  private void startScanning() {
    synchronized (scanning) {
      if( scanning.get() == false ) {
        scanning.set(true);
        scanner.setRecordListener(this);
        scanner.start(false);
      }
    }
  }

  /**
   * Several listeners may wait on the same key; each gets its own entry in the key's list.
   */
  private void registerListener(BeaconInfo info, SingleBeaconListener listener) {
    synchronized(beaconListeners) {
      ListenerEntry entry = new ListenerEntry(this);
      entry.info = info;
      entry.listener = listener;
      String key = info.getKey();

      ArrayList entryList = (ArrayList) beaconListeners.get(key);
      if (entryList == null) {
        entryList = new ArrayList();
        beaconListeners.put(key, entryList);
      }

      entryList.add(entry);
    }
  }

  /**
   * One-shot: the whole list for the key is removed before the callbacks run, so each listener
   * fires once, for the first matching record. Returns true when any listener was waiting.
   */
  private boolean notifyListeners(String key) {
    synchronized(beaconListeners) {
      boolean ret = false;
      ArrayList entries = (ArrayList) beaconListeners.get(key);

      if (entries != null) {
        ret = true;
        beaconListeners.remove(key);
        Iterator entryIterator = entries.iterator();

        while (entryIterator.hasNext()) {
          ListenerEntry entry = (ListenerEntry) entryIterator.next();
          entry.listener.onTriggerChange(entry.info);
        }
      }
      
      return ret;
    }
  }

  /**
   * For a known key, adds the RSSI sample and reads back the tracker's value, then reloads every
   * stored entry, since several entries with different identify or tag can share one key. The
   * first entry that is in its time window, matches the key and passes checkRssi is deleted,
   * reported and its key dropped. Entries whose end time has passed are purged along the way.
   * Returns false for an unknown key or when no entry passes.
   */
  private boolean tryTrigger(String key, ScanRecord record) {
    synchronized(beacons) {
      if (beacons.containsKey(key) == true) {
        this.rssiTracker.addSample(key, record.getRssi());
        int rssi = this.rssiTracker.getRssi(key);
        // Load from storage
        BeaconStorage storage = new BeaconStorage(this.context);
        @SuppressWarnings("unchecked")
        ArrayList<BeaconInfo> infoList = (ArrayList<BeaconInfo>) storage.loadAll();
        for(BeaconInfo info : infoList) {
          if( info.isVaild() && key.equals(info.getKey()) && info.checkRssi(rssi) ) {
            // Remove from storage.
            storage.remove(info);
            // Notify to listener.
            if(this.listener != null) 
	            this.listener.onTrigger(info);
	          this.beacons.remove(key);
	          return true;
          }
          
          if( info.getEndTs() != -1 && info.getEndTs() < System.currentTimeMillis() ) {
            // Remove from storage.
            storage.remove(info);
            this.beacons.remove(info.getKey());
          }
        }
      }
      return false;
    }
  }

  /**
   * The first call's context is kept; contexts passed to later calls are ignored.
   */
  public static BeaconManager getInstance(Context context) {
    if( instance == null )
      instance = new BeaconManager(context);

    return instance;
  }

  /**
   * Saving updates the row with the same identify and tag or inserts a new one; an in-memory entry
   * with the same key is replaced.
   */
  public void addBeacon(BeaconInfo info) {
    // Save into storage.
    BeaconStorage storage = new BeaconStorage(this.context);
    storage.save(info);
    
    // Add into map
    synchronized (this.beacons) {
      this.beacons.put(info.getKey(), info);
    }

    startScanning();
  }

  public void addBeaconListener( BeaconInfo info, SingleBeaconListener listener ) {
    registerListener(info, listener);
    startScanning();
  }

  @Override
  public void onCatchBeaconRecord(String key, String rawData, ScanRecord currentRecord) {
    // Built from the parsed record in the same format as BeaconInfo.getKey; the key argument from
    // the scanner is not used.
    String current_key = String.format("%s,%d,%d",
        currentRecord.getUuid(),
        currentRecord.getMajor(),
        currentRecord.getMinor()
        );
    
    // Short-circuit: listeners are checked only when no stored beacon fired for this record.
    if (!tryTrigger(current_key, currentRecord) && !notifyListeners(current_key)) {
      
    }
  }

  /**
   * Entries match by toLogString, that is identify, uuid, major, minor and tag, so a separately
   * built equal BeaconInfo removes them; an emptied list removes its key.
   */
  public void removeBeaconListener(BeaconInfo info) {
    String key = info.getKey();
    synchronized(beaconListeners) {
      ArrayList entries = (ArrayList) beaconListeners.get(key);
      if (entries != null) {
        Iterator iterator = entries.iterator();
        String toRemoveString = info.toLogString();

        while( iterator.hasNext() ) {
          ListenerEntry entry = (ListenerEntry) iterator.next();
          if (entry.info.toLogString().equals(toRemoveString)) {
            iterator.remove();
          }
        }
        
        if (entries.size() == 0) {
          beaconListeners.remove(key);
        }
      }
    }
  }

  public void setListener(BeaconManagerListener listener) {
    this.listener = listener;
  }
  
  public void startRecord() {
    rssiTracker.registerRefBeacon();
  }

  public interface BeaconManagerListener {
    public void onTrigger(BeaconInfo info);
  }

  public interface SingleBeaconListener {
    public void onTriggerChange(BeaconInfo info);
  }
}
