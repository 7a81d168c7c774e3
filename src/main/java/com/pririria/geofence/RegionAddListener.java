/*
 * Callback for RegionAddRequest: a failure code, or a download path and wait.
 */
package com.pririria.geofence;

public interface RegionAddListener {
	void onFailure(int errorCode);

	void onReady(String downloadUrl, int timeout);
}
