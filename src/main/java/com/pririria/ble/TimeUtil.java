/*
 * Supplies wall-clock milliseconds, which stamp RSSI samples and measure their age.
 */
package com.pririria.ble;

public class TimeUtil {
	public TimeUtil() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	private static long startTime = 0L;
	private static long lastTick = 0L;
}
