/*
 * Forwards both calls unchanged, so flags take android.util.Base64's constants, such as NO_WRAP.
 */
package com.pririria.util;

/**
 * 交給 android.util.Base64 處理。
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
