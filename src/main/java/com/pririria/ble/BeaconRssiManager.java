/*
 * Collects timed RSSI readings for each beacon key and turns them into averaged, calibrated signal
 * levels. On construction a background thread fetches a reference beacon description from a config
 * URL. Once it is loaded, samples for that reference key raise a calibration maximum kept in
 * shared preferences. getRssi averages only samples younger than about 3.1 seconds, pruning the
 * stale ones, and shifts the mean by that maximum and an offset. registerRefBeacon resets the
 * maximum and hands the reference beacon to BeaconManager, which needs loadRefBeacon to have
 * succeeded first.
 */
package com.pririria.ble;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRssiManager {
	/**
	 * Maps each beacon key to its SampleList; getRssi and addSample touch it under this object's
	 * lock.
	 */
	HashMap samplesByBeacon = new HashMap();
	/**
	 * Colon-separated fields of the reference beacon: fields 0-3 build the BeaconInfo and field 4
	 * is the offset level.
	 */
	private String refBeacon[] = null;
	private String refKey = null;
	/**
	 * getRssi subtracts this from the stored maximum; loadRefBeacon leaves it at -55.
	 */
	private int rssiOffset = -55;

	public BeaconRssiManager(Context context) {
		this.context = context;
		new RefreshThread(this).start();
	}

	/**
	 * Joins all lines without separators and returns null if reading fails partway.
	 */
	private String readStream(InputStream inputstream) {
		BufferedReader bufferedreader;
		StringBuilder stringbuilder;
		String line;
		bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
		stringbuilder = new StringBuilder();
		String jsonstr = null;
		try {
			while ((line = bufferedreader.readLine()) != null)
				stringbuilder.append(line);
			jsonstr = stringbuilder.toString();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return jsonstr;
	}

	/**
	 * Reads -110 until a value is stored; resetBaseRssiMax stores -100.
	 */
	private int getBaseRssiMax() {
		return context.getSharedPreferences("HxRssiManager", Context.MODE_PRIVATE).getInt(
				"BERssiManager_BaseRssiMax", -110);
	}

	/**
	 * Returns the whole response body, or null on any exception such as a bad URL or a connection
	 * error; an opened connection is disconnected in every case.
	 */
	private String fetchUrl(String urlString) {
		HttpURLConnection httpurlconnection = null;
		try {
			URL url = new URL(urlString);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			InputStream inputstream = new BufferedInputStream(
					httpurlconnection.getInputStream());
			return readStream(inputstream);
		} catch (Exception exception) {
			return null;
		} finally {
			if (httpurlconnection != null)
				httpurlconnection.disconnect();
		}
	}

	private void setBaseRssiMax(int value) {
		context.getSharedPreferences("HxRssiManager", Context.MODE_PRIVATE).edit()
				.putInt("BERssiManager_BaseRssiMax", value).commit();
	}

	private void resetBaseRssiMax() {
		setBaseRssiMax(-100);
	}

	/**
	 * Runs on RefreshThread. Expects JSON with a ref_beacon string of at least five
	 * colon-separated fields; a null response, bad JSON or too few fields leave refBeacon and
	 * refKey unset.
	 */
	final void loadRefBeacon() {
		String response = fetchUrl("http://config.example/cpa/def");
		if (response == null)
			return;
		
		String refValue = null;
		try{
			refValue = (new JSONObject(response)).getString("ref_beacon");
		}catch (JSONException jsonexception) {
			return;
		}
		String parts[];
		parts = refValue.split(":");
		if (parts == null || parts.length < 5)
			return;
		refBeacon = parts;
		int offsetLevel = Integer.valueOf(parts[4]).intValue();
		// every case falls through to -55, and the offset is fixed below anyway
		switch (offsetLevel) {
		case 1:
			rssiOffset = -70;
		case 10:
			rssiOffset = -65;
		case 20:
			rssiOffset = -60;
		case 50:
			rssiOffset = -55;
			break;
		default:
			break;
		}
		rssiOffset = -55;
		// The key joins the first three fields with commas, e.g. "a:1:2:3:50" gives "a,1,2", so
		// addSample recognises samples stored under that key.
		refKey = (new StringBuilder()).append(parts[0]).append(",").append(parts[1])
				.append(",").append(parts[2]).toString();
	}

	/**
	 * Returns -1 for an unknown key and -110 when every sample for the key has aged out.
	 */
	public synchronized int getRssi(String key) {
		int ret = 0;
		int sum = 0;
		if (samplesByBeacon.containsKey(key)) {
			int count = 0;
			SampleList samplelist = (SampleList) samplesByBeacon.get(key);
			Iterator iterator = samplelist.getSamples().iterator();
			
			while (iterator.hasNext()) {
				RssiSample rssisample = (RssiSample) iterator.next();
				// Stale samples are removed during the scan, so the list only holds recent
				// readings.
				if (!rssisample.isFresh()) {
					iterator.remove();
				} else {
					count++;
					sum += rssisample.rssi;
				}
			}

			if (count < 1) {
				ret = -110;
			} else {
				// Example: samples -80 and -70 average -75; with a stored maximum of -100 and an
				// offset of -55 the result is -75 - (-100 + 55) = -30, and any positive result is
				// capped at 0.
				ret = sum / count;
				ret = ret - (getBaseRssiMax() - rssiOffset);
				if (ret > 0)
					ret = 0;
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * The reset happens even when no reference beacon is loaded, so the tracked maximum restarts
	 * from -100.
	 */
	public void registerRefBeacon() {
		resetBaseRssiMax();
		if (refBeacon == null || refBeacon.length < 5)
			return;
		
		// Fields 1-3 must parse as integers, or Integer.valueOf throws.
		BeaconInfo beaconinfo = new BeaconInfo(refKey, refBeacon[0],
				Integer.valueOf(refBeacon[1]).intValue(),
				Integer.valueOf(refBeacon[2]).intValue(),
				Integer.valueOf(refBeacon[3]).intValue(), 3);
		BeaconManager beaconmanager = BeaconManager.getInstance(context);
		beaconmanager.addBeacon(beaconinfo);
	}

	/**
	 * Keeps the strongest negative reading seen and ignores zero or positive values, e.g. -90
	 * replaces -100 but -105 does not.
	 */
	public void updateBaseRssi(int rssi) {
		if (rssi >= 0)
			return;
		if (rssi > getBaseRssiMax())
			setBaseRssiMax(rssi);
	}

	/**
	 * Creates a list on the first sample for a key; samples for the reference key also update the
	 * stored maximum.
	 */
	public synchronized void addSample(String key, int rssi) {
		SampleList samplelist;
		samplelist = (SampleList) samplesByBeacon.get(key);
		if (samplelist == null) {
			samplelist = new SampleList();
		}
		samplelist.addSample(new RssiSample(this, rssi));
		samplesByBeacon.put(key, samplelist);
		if (refKey!= null && refKey.equals(key))
			updateBaseRssi(rssi);
	}

	private Context context;

}
