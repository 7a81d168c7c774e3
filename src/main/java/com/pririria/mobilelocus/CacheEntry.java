/*
 * One cached lookup reply with its creation time, fresh for one hour (3600000 ms). equals reports
 * a match when either reply is unusable or both RSSI ranges are equal, and otherwise falls back to
 * identity.
 */
package com.pririria.mobilelocus;

class CacheEntry {
	final CellLocator owner;
	LookupResult result;
	long timestamp;

	public CacheEntry(CellLocator owner,
			LookupResult result) {
		this.owner = owner;
		this.result = result;
		timestamp = System.currentTimeMillis();
	}

	public boolean isFresh() {
		return System.currentTimeMillis() - timestamp < 3600000L;
	}

	@Override
	public boolean equals(Object o) {
		if ((o instanceof CacheEntry)) {
			CacheEntry other = (CacheEntry) o;
			if ((!result.isUsable()) || (!other.result.isUsable()))
				return true;
			if (result.rssiRange.equals(other.result.rssiRange))
				return true;
		}
		return super.equals(o);
	}
}
