/*
 * Each check asks PackageManager about this app's own manifest and throws IllegalStateException
 * naming the missing entry. This way a misconfigured app fails at the check instead of at some
 * later point.
 */
package com.pririria.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * 檢查 AndroidManifest 的宣告，缺少時丟出 IllegalStateException。
 */
public class ManifestChecker {

    public static void checkPermission(PackageManager pm, String packageName, String permission) {
        try {
            // requestedPermissions is null when the manifest requests none. Both that case and a
            // package not found fall through to the throw.
            String[] permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (null != permissions && Arrays.asList(permissions).contains(permission)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        throw new IllegalStateException(String.format("No permission '%s' added in AndroidManifest", permission));
    }

    public static void checkService(Context context, String className) {
        try {
            // ComponentName(context, className) takes the context's own package name, so className
            // has to be the full class name declared in this app.
            context.getPackageManager().getServiceInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(String.format("No service '%s' added in AndroidManifest", className));
        }
    }

    public static void checkReceiver(Context context, String className) {
        try {
            // Receivers are looked up the same way as services, and flags 0 asks for no extra
            // info, only whether the component exists.
            context.getPackageManager().getReceiverInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(String.format("No receiver '%s' added in AndroidManifest", className));
        }
    }
}
