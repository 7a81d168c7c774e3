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

	/**
	 * Fresh for one hour (3,600,000 ms) after construction.
	 */
	public boolean isFresh() {
		return System.currentTimeMillis() - timestamp < 3600000L;
	}

	/**
	 * An unusable result on either side makes two entries equal. Usable ones are equal when their
	 * RSSI ranges match.
	 */
	@Override
	public boolean equals(Object paramObject) {
		if ((paramObject instanceof CacheEntry)) {
			CacheEntry localCacheEntry = (CacheEntry) paramObject;
			if ((!result.isUsable()) || (!localCacheEntry.result.isUsable()))
				return true;
			if (result.rssiRange.equals(localCacheEntry.result.rssiRange))
				return true;
		}
		return super.equals(paramObject);
	}
}
