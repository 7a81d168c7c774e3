/*
 * One location sample held by LocationAggregator; its creation time drives the 35 s expiry, and
 * selected marks whether it joined the last average.
 */
package com.pririria.mobilelocus;

class AggregatorSample {
	final LocationAggregator owner;
	MobileLocation location;
	long timestamp;
	boolean selected;

	public AggregatorSample(LocationAggregator owner,
			MobileLocation location) {
		this.owner = owner;
		selected = false;
		this.location = location;
		timestamp = System.currentTimeMillis();
	}
}
