/*
 * Holds engine key material: checkFlag passes a key to KeyVerifier.verifyKey, keyBytes holds the
 * UTF-8 bytes of a fixed string (default charset if UTF-8 is refused), and getKey reads
 * PRIRIRIA_KEY through PriririaUtil.getMetaData.
 */
package com.pririria.engine;

import android.content.Context;

import com.pririria.util.PriririaUtil;

import java.io.UnsupportedEncodingException;

public class EngineKeys {
  public static boolean enabled = false;
  private static String cachedKey = null;
  public static int checkFlag(Context context, String key) {
    return KeyVerifier.verifyKey(context, key);
  }

  public static final byte[] keyBytes;
  static {
    byte[] tmpBytes;
    try {
      tmpBytes = "PLACEHOLDER_KEY_".getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      tmpBytes = "PLACEHOLDER_KEY_".getBytes();
    }
    keyBytes = tmpBytes;
  }

  public static String getKey(Context context) {
    // A null lookup result is not kept, so the next call looks the value up again.
    if (cachedKey == null) {
      cachedKey = PriririaUtil.getMetaData(context, "PRIRIRIA_KEY");
    }
    return cachedKey;
  }
}
