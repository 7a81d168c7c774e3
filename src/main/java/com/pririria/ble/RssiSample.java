/*
 * One RSSI reading stamped with its creation time; samples order by RSSI and stay fresh for just
 * under 3.1 seconds.
 */
package com.pririria.ble;

class RssiSample extends BaseSample implements Comparable {

	public int compareRssi(RssiSample rssisample) {
		return rssi - rssisample.rssi;
	}

	public boolean isFresh() {
		// Example: a sample taken at 1000 ms counts as fresh until 4099 ms.
		return TimeUtil.now() - timestamp < 3100L;
	}

	RssiSample(BeaconRssiManager beaconrssimanager, int rssi) {
		super();
		owner = beaconrssimanager;
		this.rssi = rssi;
		timestamp = TimeUtil.now();
	}

	public int compareTo(Object obj) {
		return compareRssi((RssiSample) obj);
	}

	int rssi;
	long timestamp;
	final BeaconRssiManager owner;
}
