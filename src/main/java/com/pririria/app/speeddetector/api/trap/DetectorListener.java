package com.pririria.app.speeddetector.api.trap;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives what the Detector finds while it runs. Calls come from the location thread and from
 * the Detector's worker threads.
 */
public interface DetectorListener {
	/** Distance in metres to the current trap, each time its warning changes. */
	void onDistanceUpdated(int distance);

	/** True when the speed goes over the custom speed, false when it drops back to it. */
	void onHypervelocity(boolean overValue);

	/** Whether any trap, traffic or police point was loaded near the fix. */
	void onHaveTrap(boolean haveTrap);

	void onHaveTraffic(boolean haveSame);

	void onHavePolice(boolean haveSame);

	void onTrapFirstWarning();

	void onTrapSecondWarning();

	void onNoTrapWarning();

	void onLocationChanged(Location location);

	void onStatusChanged(String provider, int status, Bundle extras);

	/** Speed in km/h. */
	void onSpeedChenge(int speed);
}
