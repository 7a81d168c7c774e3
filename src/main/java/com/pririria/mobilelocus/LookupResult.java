/*
 * One cell lookup reply; isUsable needs type 3 and a valid RSSI range.
 */
package com.pririria.mobilelocus;

class LookupResult {
	public double latitude, longitude;
	public int accuracy;
	public RssiRange rssiRange = new RssiRange();
	public int type;

	public boolean isUsable() {
		return (type == 3) && (rssiRange.isValid());
	}
}
