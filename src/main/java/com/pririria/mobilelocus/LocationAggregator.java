package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds recent per-access-point locations by coordinate key and averages those passing the
 * uncertainty and spread filters.
 */
class LocationAggregator {
	private HxLocation lastLocation;
	private final Object lock = new Object();
	private final HashMap entries = new HashMap();

	public HxLocation getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Null or invalid samples are dropped. A sample with an existing key replaces the old one and
	 * restarts its 35 s age.
	 */
	void addSample(MobileLocation paramMobileLocation) {
		if ((paramMobileLocation != null) && (paramMobileLocation.isValid()))
			synchronized (lock) {
				entries.put(paramMobileLocation.getKey(),
						new AggregatorSample(this, paramMobileLocation));
			}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getEntries() {
		return entries;
	}

	/**
	 * Runs in three steps: drop samples older than 35 s, filter by uncertainty, then average those
	 * inside the spread box.
	 */
	MobileLocation computeLocation() {

		boolean bool = false;
		double d1 = 0.0D;
		double d2 = 0.0D;
		double d3 = 0.0D;
		double d4 = 0.0D;
		double d5 = 0.0D;
		double d6 = 0.0D;
		int i = 0;

		ArrayList localArrayList1 = new ArrayList();
		ArrayList localArrayList2 = new ArrayList();
		ArrayList localArrayList3 = new ArrayList();
		synchronized (lock) {
			ArrayList localArrayList4 = new ArrayList();
			long l = System.currentTimeMillis();
			Iterator localIterator1 = entries.values().iterator();
			int j;
			boolean flag;
			while (localIterator1.hasNext()) {
				AggregatorSample localAggregatorSample = (AggregatorSample) localIterator1
						.next();
				if (l - localAggregatorSample.timestamp > 35000L) {
					localIterator1.remove();
					entries.remove(localAggregatorSample.location.getKey());
				} else {
					localArrayList4.add(Double.valueOf(localAggregatorSample.location
							.getHUncertainty()));
				}
			}

			Double[] arrayOfDouble = (Double[]) localArrayList4
					.toArray(new Double[0]);
			// Cutoff is mean + 1.96 × SD of uncertainties. For example, mean 30 and SD 10 give
			// 49.6, and anything above is skipped.
			d5 = com.pririria.util.Statistics.mean(arrayOfDouble) + 1.96D
					* com.pririria.util.Statistics.standardDeviation(arrayOfDouble);
			Iterator localIterator2 = entries.values().iterator();
			j = entries.size();
			flag = false;
			// With more than five samples, uncertainties under 5 are also skipped.
			if (j > 5) {
				flag = true;
			}
			while (localIterator2.hasNext()) {
				AggregatorSample localAggregatorSample = (AggregatorSample) localIterator2
						.next();
				MobileLocation localMobileLocation = localAggregatorSample.location;
				if ((localMobileLocation.getHUncertainty() > d5)
						|| (flag && (localMobileLocation.getHUncertainty() < 5)))
					continue;
				localArrayList3.add(localAggregatorSample);
				localArrayList1.add(Double.valueOf(localMobileLocation
						.getLatitude()));
				localArrayList2.add(Double.valueOf(localMobileLocation
						.getLongitude()));
				// The spread box below applies only when at least one kept sample is a WiFi type.
				if (!localMobileLocation.isWifiType())
					continue;
				bool = true;
			}

		}
		if (localArrayList3.size() > 0) {
			Double[] arrayOfDouble1 = (Double[]) localArrayList1
					.toArray(new Double[0]);
			Double[] arrayOfDouble2 = (Double[]) localArrayList2
					.toArray(new Double[0]);
			double d7 = com.pririria.util.Statistics.mean(arrayOfDouble1);
			double d8 = com.pririria.util.Statistics.mean(arrayOfDouble2);
			double d9 = com.pririria.util.Statistics.standardDeviation(arrayOfDouble1);
			double d10 = com.pririria.util.Statistics.standardDeviation(arrayOfDouble2);
			// Box is mean ± 1.96 SD per axis. For example, latitude mean 25.0 with SD 0.001 keeps
			// 24.99804 to 25.00196.
			d6 = 1.96D * d9;
			d2 = d7 - d6;
			d4 = d7 + d6;
			d6 = 1.96D * d10;
			d1 = d8 - d6;
			d3 = d8 + d6;
		} else {
			bool = false;
		}
		double d11 = 0.0D;
		double d12 = 0.0D;
		double d13 = 0;
		double d14 = 0;
		Iterator localIterator3 = localArrayList3.iterator();
		while (localIterator3.hasNext()) {
			AggregatorSample localAggregatorSample = (AggregatorSample) localIterator3
					.next();
			MobileLocation localMobileLocation = localAggregatorSample.location;
			// The selected flag records which samples fed the average, visible through getEntries.
			if (((bool == false)
					|| ((localMobileLocation.getLatitude() >= d2)
							&& (localMobileLocation.getLatitude() <= d4)
							&& (localMobileLocation.getLongitude() >= d1) && (localMobileLocation
							.getLongitude() <= d3)))) {
				localAggregatorSample.selected = true;
				d11 += localMobileLocation.getLatitude();
				d12 += localMobileLocation.getLongitude();
				d13 += localMobileLocation.getHUncertainty();
				d14++;
			} else {
				localAggregatorSample.selected = false;
			}
		}

		// Returns null when nothing was selected, or when a coordinate sum is exactly zero. The
		// result has type 2 and the mean uncertainty truncated to int.
		if ((d11 == 0.0D) || (d12 == 0.0D) || (d14 == 0))
			return null;
		return new MobileLocation(d11 / d14, d12 / d14,
				(int) (d13 / d14), 0, 2);
	}
}
