/*
 * Callback for TriggerRequest: success on a server response, otherwise an error code.
 */
package com.pririria.geofence;

public interface TriggerListener {
	void onSuccess();

	void onError(int errorCode);
}
