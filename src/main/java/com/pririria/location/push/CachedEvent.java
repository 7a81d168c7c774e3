/*
 * Holds one cached event's JSON and its time window in milliseconds; both checks use strict
 * bounds, so with the default zero times an event is never active and is expired.
 */
package com.pririria.location.push;

class CachedEvent {
	public long beginMillis = 0L, endMillis = 0L;
	public String json;

	public boolean isActive() {
		long now = System.currentTimeMillis();
		return now > beginMillis && now < endMillis;
	}

	public boolean isExpired() {
		long now = System.currentTimeMillis();
		return now > endMillis;
	}
}
