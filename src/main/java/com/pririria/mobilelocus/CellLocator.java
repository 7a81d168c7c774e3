/*
 * Turns cell-tower readings into locations. Engine callbacks pass through checkCellinfo, which
 * throttles lookups by elapsed time, by cell change and by the RSSI range of the last reply, and
 * then queues run on a one-thread scheduler. run reuses a fresh cached reply for the cell and
 * RSSI, or else queries the server synchronously. It then maps the reply type to a location type
 * and hands the result to listeners, either directly or through a Handler. Engine listening starts
 * with the first listener and stops when the last is removed, and one static instance serves every
 * caller.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.OnCellinfoChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CellLocator implements OnCellinfoChangeListener, Runnable {
	/**
	 * Created by the first getInstance call and returned to every later caller, whatever context
	 * they pass.
	 */
	private static CellLocator instance;
	private HxCellEngine engine;
	private Context context;
	/**
	 * Cell most recently queued by requestLookup; checkCellinfo compares new readings against it
	 * and run clones it.
	 */
	private Cellinfo lastCellinfo = null;
	/**
	 * Set by run only when a network is present; starting at 0 makes the first reading's elapsed
	 * time large enough to trigger a lookup.
	 */
	private long lastRequestTime = 0;
	private MobileLocation lastLocation = null;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Range from the last reply; hasRange holds its isValid result and picks the 30 s throttle
	 * window instead of 7.5 s.
	 */
	private RssiRange rssiRange;
	private boolean hasRange = false;
	private boolean registered = false;
	private ArrayList listeners = new ArrayList();
	private Handler handler=new Handler();
	/**
	 * Location waiting for LocationPostTask, which reads it under this object's lock.
	 */
	MobileLocation pendingLocation = null;
	/**
	 * Maps the cell key from getIV to a HashSet of CacheEntry, so one cell can hold replies for
	 * several RSSI ranges.
	 */
	private HashMap cellCache = new HashMap();
	private Runnable pendingUpdater = new LocationPostTask(this);

	private CellLocator(Context paramContext) {
		context = paramContext;
		engine = HxCellEngine.getInstance(paramContext);
	}

	public static CellLocator getInstance(Context paramContext) {
		if (instance == null)
			instance = new CellLocator(paramContext);
		return instance;
	}

	/**
	 * Returns the first fresh entry that is unusable or whose range holds rssi, skipping stale
	 * ones. For example, with one fresh entry of range -90~-70, an rssi of -80 matches and -60
	 * gives null. An unusable entry matches any rssi. The whole key is dropped only when no fresh
	 * entry was seen.
	 */
	private CacheEntry findCachedEntry(long key, int rssi) {
		CacheEntry found = null;
		HashSet entries = (HashSet) cellCache.get(Long.valueOf(key));
		if (entries != null) {
			boolean anyFresh = false;
			Iterator localIterator = entries.iterator();
			while (true) {
				if (localIterator.hasNext()) {
					CacheEntry entry = (CacheEntry) localIterator.next();
					if (!entry.isFresh())
						continue;
					anyFresh = true;
					if (!entry.result.isUsable()
							|| entry.result.rssiRange
									.contains(rssi)) {
						found = entry;
						break;
					}
					continue;
				}
				break;
			}
			if (!anyFresh)
				cellCache.remove(Long.valueOf(key));
		}
		return found;
	}

	/**
	 * Adds a new entry to this cell's set and creates the set on first use; put is needed so that
	 * a newly created set lands in the map.
	 */
	private void addEntry(long paramLong, LookupResult paramLookupResult) {
		HashSet localHashSet = (HashSet) cellCache
				.get(Long.valueOf(paramLong));
		if (localHashSet == null)
			localHashSet = new HashSet();
		localHashSet.add(new CacheEntry(this, paramLookupResult));
		cellCache.put(Long.valueOf(paramLong), localHashSet);
	}

	// Lets LocationPostTask deliver a pending location through the private updater
	static void deliverLocation(CellLocator locator, MobileLocation location) {
		locator.updateLocation(location);
	}

	/**
	 * Replaces any queued delivery with this location and posts pendingUpdater with no delay, so
	 * listeners receive it on the Handler's thread.
	 */
	private synchronized void scheduleUpdate(MobileLocation paramMobileLocation) {
		handler.removeCallbacks(pendingUpdater);
		pendingLocation = paramMobileLocation;
		handler.postDelayed(pendingUpdater, 0);
	}

	/**
	 * Registers with the engine once, then checks the engine's current cell so a lookup can start
	 * without waiting for a change.
	 */
	private synchronized void startListening() {
		if (!this.registered) {
			this.registered = true;
			this.engine.registerRssiListener(this);
			checkCellinfo(this.engine.getVaildCellifo());
		}
	}

	/**
	 * Stores the cell for run to read and queues run at once on the single scheduler thread.
	 */
	private void requestLookup(Cellinfo paramCellinfo) {
		lastCellinfo = paramCellinfo;
		this.scheduler.schedule(this, 0, TimeUnit.SECONDS);
	}

	/**
	 * Listeners are called only when this test sees a change; two nulls, or locations that are
	 * equal in both directions, are dropped.
	 */
	private synchronized void updateLocation(MobileLocation paramMobileLocation) {
		if (((paramMobileLocation == null) || (paramMobileLocation
				.equals(lastLocation)))
				&& ((lastLocation == null) || (lastLocation.equals(paramMobileLocation))))
			return;
		// Cancelling the queued post first stops an older pending location from arriving after
		// this one.
		handler.removeCallbacks(pendingUpdater);
		lastLocation = paramMobileLocation;
		Iterator localIterator = listeners.iterator();
		while (true) {
			if (!localIterator.hasNext())
				return;
			HxLocationListener localHxLocationListener = (HxLocationListener) localIterator
					.next();
			// Listeners run while this object's lock is held.
			localHxLocationListener.onLocationChanged(paramMobileLocation);
		}
	}

	private synchronized void stopListening() {
		if (this.registered) {
			this.registered = false;
			this.engine.removeListener(this);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager localConnectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getActiveNetworkInfo();
		// Requires an active network that is both available and connected.
		if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())
				&& (localNetworkInfo.isConnected()))
			return true;
		return false;
	}

	public HxCellEngine getEngine() {
		return this.engine;
	}

	/**
	 * Ignores null cells and invalid RSSI. A lookup is skipped when elapsed is zero or negative.
	 * It is also skipped when elapsed is inside the window (30 s with a valid range, 7.5 s
	 * without), the RSSI is not outside the range, and the last cell is unset, invalid or equal.
	 * Example: with range -90~-70, 10 s elapsed and the same cell, an RSSI of -80 is skipped and
	 * -60 is queued; at 40 s either one is queued.
	 */
	public synchronized void checkCellinfo(Cellinfo paramCellinfo) {
		long elapsed = System.currentTimeMillis() - this.lastRequestTime;
		if ((paramCellinfo == null) || (!paramCellinfo.isValidRssi()))
			return;
		boolean outOfRange = false;
		if (hasRange) {
			boolean inRange = rssiRange.contains(paramCellinfo.getRssi());
			outOfRange = false;
			if (!inRange)
				outOfRange = true;
		}
		if ((elapsed <= 0) || ((elapsed <= (hasRange ? 30000L : 7500L))
				&& (outOfRange == false) && ((this.lastCellinfo == null)
				|| (!this.lastCellinfo.isValid()) || (this.lastCellinfo
				.equals(paramCellinfo))))) {
		} else {
			requestLookup(paramCellinfo);
		}
	}

	/**
	 * Duplicates are kept; startListening registers with the engine only on the first call.
	 */
	public synchronized void addLocationListener(
			HxLocationListener paramHxLocationListener) {
		this.listeners.add(paramHxLocationListener);
		startListening();
	}

	/**
	 * Engine updates stop once the list is empty.
	 */
	public synchronized void removeLocationListener(
			HxLocationListener paramHxLocationListener) {
		this.listeners.remove(paramHxLocationListener);
		if (this.listeners.size() == 0)
			stopListening();
	}

	@Override
	public void onCellinfoChange(Cellinfo paramCellinfo) {
		if (paramCellinfo.isValidRssi())
			checkCellinfo(paramCellinfo);
	}

	@Override
	public void run() {
		// Without a network nothing changes, lastRequestTime included, so later readings are still
		// throttled against the previous successful start.
		if (!isNetworkAvailable()) {
			return;
		} else {
			this.lastRequestTime = System.currentTimeMillis();
			// The clone keeps later requestLookup calls from changing the cell while this lookup
			// runs.
			Cellinfo cellinfo = lastCellinfo.clone();
			CacheEntry localCacheEntry = findCachedEntry(cellinfo.getIV(),
					cellinfo.getRssi());
			LookupResult localLookupResult = null;
			if (localCacheEntry == null) {
				// On a cache miss the query runs synchronously on this scheduler thread, and only
				// non-null replies are cached.
				CellQuery cellQuery = new CellQuery(this.context,
						cellinfo.getHexString(), cellinfo.getCellID());
				cellQuery.run();
				localLookupResult = cellQuery.getLookupResult();
				if (localLookupResult != null)
					addEntry(cellinfo.getIV(), localLookupResult);
			} else {
				localLookupResult = localCacheEntry.result;
			}
			if (localLookupResult == null)
				return;
			int type;
			// Reply type 2 becomes location type 32 and 3 becomes 16; any other value, including 0
			// from a missing field, becomes 128.
			switch (localLookupResult.type) {
			case 2:
				type = 32;
				break;
			case 3:
				type = 16;
				break;
			default:
				type = 128;
			}
			MobileLocation localMobileLocation = new MobileLocation(
					localLookupResult.latitude, localLookupResult.longitude,
					localLookupResult.accuracy, 0, type);
			// Kept for the out-of-range test in checkCellinfo, which applies only to a valid range.
			this.rssiRange = localLookupResult.rssiRange;
			this.hasRange = this.rssiRange.isValid();
			// When the last location has type 16, the new one goes through the Handler via
			// scheduleUpdate; otherwise listeners are called on this thread.
			if ((lastLocation == null) || (lastLocation.getType() != 16))
				updateLocation(localMobileLocation);
			else
				scheduleUpdate(localMobileLocation);
			return;
		}
	}

}
