/*
 * Wraps an ArrayList of samples with synchronized add and clear; getSamples returns the live list
 * without locking, and BeaconRssiManager iterates and removes from it under its own lock.
 */
package com.pririria.ble;

import java.util.ArrayList;

public class SampleList {
	public SampleList() {
		samples = new ArrayList();
		scaleFactor = 1.28F;
	}

	public synchronized void clear() {
		samples.clear();
	}

	public synchronized void addSample(BaseSample basesample) {
		samples.add(basesample);
	}

	public ArrayList getSamples() {
		return samples;
	}

	private ArrayList samples;
	private float scaleFactor;
}
