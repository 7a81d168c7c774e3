package com.pririria.app.speeddetector.api;

import java.security.MessageDigest;

/**
 * Gives the psha1 that care/detail takes: the SHA-1 digest of the text in lower-case hex.
 */
public class EncryptConverter {

	public static String encrypt(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
