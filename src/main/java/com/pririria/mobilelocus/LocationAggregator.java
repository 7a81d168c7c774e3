/*
 * Combines recent location samples into one network-type estimate. addSample keeps the newest
 * sample for each position key. computeLocation drops samples older than 35 s and discards
 * uncertainty outliers. When any remaining sample is Wi-Fi type it also discards samples outside
 * the latitude and longitude spread, then averages the rest. The lock guards the sample map while
 * samples are added, expired and filtered; the final averaging works on a local list.
 */
package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class LocationAggregator {
	private HxLocation lastLocation;
	private final Object lock = new Object();
	/**
	 * Maps the position key from MobileLocation.getKey to an AggregatorSample; a new sample at the
	 * same key replaces the old one along with its timestamp.
	 */
	private final HashMap entries = new HashMap();

	public HxLocation getLastLocation() {
		return this.lastLocation;
	}

	void addSample(MobileLocation paramMobileLocation) {
		// Null or invalid samples are ignored.
		if ((paramMobileLocation != null) && (paramMobileLocation.isValid()))
			synchronized (lock) {
				entries.put(paramMobileLocation.getKey(),
						new AggregatorSample(this, paramMobileLocation));
			}
	}

	/**
	 * Returns the map itself, the same one guarded by lock inside this class.
	 */
	public HashMap getEntries() {
		return entries;
	}

	MobileLocation computeLocation() {

		boolean hasWifi = false;
		double lonMin = 0.0D;
		double latMin = 0.0D;
		double lonMax = 0.0D;
		double latMax = 0.0D;
		double cutoff = 0.0D;
		double margin = 0.0D;

		ArrayList latitudes = new ArrayList();
		ArrayList longitudes = new ArrayList();
		ArrayList kept = new ArrayList();
		synchronized (lock) {
			ArrayList uncertainties = new ArrayList();
			long now = System.currentTimeMillis();
			Iterator localIterator1 = entries.values().iterator();
			int size;
			boolean skipLow;
			while (localIterator1.hasNext()) {
				AggregatorSample localAggregatorSample = (AggregatorSample) localIterator1
						.next();
				// Samples older than 35000 ms are removed here, and only the rest contribute
				// uncertainties.
				if (now - localAggregatorSample.timestamp > 35000L) {
					localIterator1.remove();
					entries.remove(localAggregatorSample.location.getKey());
				} else {
					uncertainties.add(Double.valueOf(localAggregatorSample.location
							.getHUncertainty()));
				}
			}

			Double[] uncertaintyValues = (Double[]) uncertainties
					.toArray(new Double[0]);
			// The cutoff is the mean plus 1.96 standard deviations of the uncertainties; a mean of
			// 30 and a deviation of 10 give 49.6, so a sample with uncertainty 50 is left out.
			cutoff = com.pririria.util.Statistics.mean(uncertaintyValues) + 1.96D
					* com.pririria.util.Statistics.standardDeviation(uncertaintyValues);
			Iterator localIterator2 = entries.values().iterator();
			size = entries.size();
			skipLow = false;
			// With more than 5 samples, those with uncertainty below 5 are also left out.
			if (size > 5) {
				skipLow = true;
			}
			while (localIterator2.hasNext()) {
				AggregatorSample localAggregatorSample = (AggregatorSample) localIterator2
						.next();
				MobileLocation localMobileLocation = localAggregatorSample.location;
				if ((localMobileLocation.getHUncertainty() > cutoff)
						|| (skipLow && (localMobileLocation.getHUncertainty() < 5)))
					continue;
				kept.add(localAggregatorSample);
				latitudes.add(Double.valueOf(localMobileLocation
						.getLatitude()));
				longitudes.add(Double.valueOf(localMobileLocation
						.getLongitude()));
				// Any kept Wi-Fi sample turns on the position filter below.
				if (!localMobileLocation.isWifiType())
					continue;
				hasWifi = true;
			}

		}
		if (kept.size() > 0) {
			Double[] latValues = (Double[]) latitudes
					.toArray(new Double[0]);
			Double[] lonValues = (Double[]) longitudes
					.toArray(new Double[0]);
			double latMean = com.pririria.util.Statistics.mean(latValues);
			double lonMean = com.pririria.util.Statistics.mean(lonValues);
			double latSd = com.pririria.util.Statistics.standardDeviation(latValues);
			double lonSd = com.pririria.util.Statistics.standardDeviation(lonValues);
			// Each bound is the mean plus or minus 1.96 standard deviations on its own axis;
			// margin is reused for both axes.
			margin = 1.96D * latSd;
			latMin = latMean - margin;
			latMax = latMean + margin;
			margin = 1.96D * lonSd;
			lonMin = lonMean - margin;
			lonMax = lonMean + margin;
		} else {
			hasWifi = false;
		}
		double latSum = 0.0D;
		double lonSum = 0.0D;
		double uncertaintySum = 0;
		double count = 0;
		Iterator localIterator3 = kept.iterator();
		while (localIterator3.hasNext()) {
			AggregatorSample localAggregatorSample = (AggregatorSample) localIterator3
					.next();
			MobileLocation localMobileLocation = localAggregatorSample.location;
			// Without Wi-Fi samples, every kept sample is averaged. Otherwise only samples inside
			// both inclusive bounds are averaged, so with zero spread the samples at the mean
			// still pass. selected is updated only for kept samples.
			if (((hasWifi == false)
					|| ((localMobileLocation.getLatitude() >= latMin)
							&& (localMobileLocation.getLatitude() <= latMax)
							&& (localMobileLocation.getLongitude() >= lonMin) && (localMobileLocation
							.getLongitude() <= lonMax)))) {
				localAggregatorSample.selected = true;
				latSum += localMobileLocation.getLatitude();
				lonSum += localMobileLocation.getLongitude();
				uncertaintySum += localMobileLocation.getHUncertainty();
				count++;
			} else {
				localAggregatorSample.selected = false;
			}
		}

		// Returns null when nothing was averaged, or when either coordinate sum is exactly 0.0.
		if ((latSum == 0.0D) || (lonSum == 0.0D) || (count == 0))
			return null;
		// Uncertainty is the mean truncated to int; for example, 10 and 21 give 15.
		return new MobileLocation(latSum / count, lonSum / count,
				(int) (uncertaintySum / count), 0, HxLocation.TYPE_NETWORK);
	}
}
