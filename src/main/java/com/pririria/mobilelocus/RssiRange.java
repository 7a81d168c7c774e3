package com.pririria.mobilelocus;

/**
 * Starts empty (min MAX_VALUE, max MIN_VALUE), so contains rejects every value until both bounds
 * are set.
 */
class RssiRange {
	public int min = Integer.MAX_VALUE;
	public int max = Integer.MIN_VALUE;

	/**
	 * A single-point range such as -70~-70 is invalid, although contains(-70) is true.
	 */
	public boolean isValid() {
		return (min != max) && (min != Integer.MAX_VALUE)
				&& (max != Integer.MIN_VALUE);
	}

	public boolean contains(int rssi) {
		return (rssi >= min) && (rssi <= max);
	}

	@Override
	public boolean equals(Object paramObject) {
		if ((paramObject instanceof RssiRange)) {
			RssiRange localRssiRange = (RssiRange) paramObject;
			return (localRssiRange.max == max) && (localRssiRange.min == min);
		}
		return super.equals(paramObject);
	}

	@Override
	public String toString() {
		return isValid() + "," + min + "~" + max;
	}
}
