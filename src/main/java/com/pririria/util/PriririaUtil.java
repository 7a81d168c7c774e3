/*
 * Holds small shared helpers: manifest meta-data and permission lookups, SHA-1 hashing used by
 * both the cache keys and the device id, and a check of a component's enabled state. IS_SHOW_LOG
 * is a mutable static that FileCopier passes to its request.
 */
package com.pririria.util;

import android.content.Context;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * SDK 共用的小工具。
 */
public class PriririaUtil {

    // 讓 SDK 的連線類別決定是否秀出 log
    public static boolean IS_SHOW_LOG = false;

    /**
     * 取得 AndroidManifest 中 application 的 meta-data 值，沒有時回傳 null。
     */
    public static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Meta-data values keep their manifest type, so toString turns, for example, an
            // integer 5 into "5".
            Object value = null == metaData ? null : metaData.get(name);
            return null == value ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also passes when a caller in another process holds the
        // permission, not only this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * SHA-1 的 16 進位字串，null 得到 null。
     */
    public static String hash(String value) {
        if (null == value) {
            return null;
        }
        try {
            // "SHA" is the standard Java name for SHA-1, whose 20-byte digest prints as 40 hex
            // digits.
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Signum 1 keeps the digest positive, and %040x pads with zeros. For example, a digest
            // starting with byte 0x00 would print 38 digits and is padded back to 40.
            return String.format("%040x", new BigInteger(1, md.digest(value.getBytes("UTF-8"))));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 以 hash 過的 ANDROID_ID 當作裝置代碼。
     */
    public static String getDeviceId(Context context) {
        // A null ANDROID_ID passes through hash and comes back as null.
        return hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * 呼叫的 service 元件沒有被停用 (PackageManager 的 component setting) 時為 true。
     */
    public static boolean isServiceEnabled(Context context) {
        // context.getClass() names the component, so the context passed in must be that service
        // itself. The default state counts as enabled, because only the disabled state is
        // excluded.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, context.getClass()))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
