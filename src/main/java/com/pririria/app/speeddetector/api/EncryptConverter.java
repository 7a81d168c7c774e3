package com.pririria.app.speeddetector.api;

import com.pririria.util.PriririaUtil;

/**
 * Gives the psha1 that care/detail takes: the SHA-1 digest of the text in lower-case hex.
 */
public class EncryptConverter {

	public static String encrypt(String text) {
		return PriririaUtil.hash(text);
	}
}
