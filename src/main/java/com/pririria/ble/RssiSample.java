package com.pririria.ble;

class RssiSample extends BaseSample implements Comparable {

	public int compareRssi(RssiSample rssisample) {
		return rssi - rssisample.rssi;
	}

	public boolean isFresh() {
		return TimeUtil.now() - timestamp < 3100L;
	}

	RssiSample(BeaconRssiManager beaconrssimanager, int i) {
		super();
		owner = beaconrssimanager;
		rssi = i;
		timestamp = TimeUtil.now();
	}

	public int compareTo(Object obj) {
		RssiSample another = (RssiSample) obj;
		return compareRssi(another);
	}

	int rssi;
	long timestamp;
	final BeaconRssiManager owner;
}
