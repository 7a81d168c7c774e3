/*
 * Result callback for MidUploadRequest: success, or the server's error code or -999.
 */
package com.pririria.location.push;

public interface MidUploadListener {
	void onSuccess();
	void onError(int error_no);
}
