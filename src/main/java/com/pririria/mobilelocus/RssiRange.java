/*
 * Inclusive RSSI bounds that begin unset at Integer.MAX_VALUE and MIN_VALUE. isValid needs both
 * bounds set and unequal, so a reply range of 0~0 is invalid. toString gives forms such as
 * "true,-90~-70".
 */
package com.pririria.mobilelocus;

class RssiRange {
	public int min = Integer.MAX_VALUE;
	public int max = Integer.MIN_VALUE;

	public boolean isValid() {
		return (min != max) && (min != Integer.MAX_VALUE)
				&& (max != Integer.MIN_VALUE);
	}

	public boolean contains(int rssi) {
		return (rssi >= min) && (rssi <= max);
	}

	@Override
	public boolean equals(Object o) {
		if ((o instanceof RssiRange)) {
			RssiRange other = (RssiRange) o;
			return (other.max == max) && (other.min == min);
		}
		return super.equals(o);
	}

	@Override
	public String toString() {
		return isValid() + "," + min + "~" + max;
	}
}
