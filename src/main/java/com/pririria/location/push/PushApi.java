/*
 * Sends registration and unsubscribe requests to the push server as form posts and reads the
 * integer "ret" field of the JSON reply. The URLs come from Signup, and registration adds a digest
 * of the package's signing certificate so the server can match the app key with the signing key.
 */
package com.pririria.location.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.pririria.net.HxSyncHttpRequest;
import com.pririria.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PushApi {

    /**
     * Registers an application with the push service.
     * 
     * @param context
     *            the relevant Context object
     * @param hxKey
     *            the unique id assigned to the application
     * @param pkgName
     *            the package name of the application
     * @return the registration status
     * 
     */
    public static int registerApp(Context context, String hxKey, String pkgName) {
        // The result is -999 when the reply is empty, null or not valid JSON. It is -3 when the
        // reply has no "ret" field, and otherwise it is the server's value.
        String url = Signup.getVerify(context);
        List nvps = new ArrayList<BasicNameValuePair>();

        nvps.add(new BasicNameValuePair("app_key", hxKey));

        nvps.add(new BasicNameValuePair("pkg", pkgName));
        // A null hash here comes from an uninstalled package.
        nvps.add(new BasicNameValuePair("keyhash", getSignatureHash(context, pkgName)));
        String result = HxSyncHttpRequest.hxHttpPost(url, nvps);

        int ret = -999;
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                ret = json.optInt("ret", -3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * gets the hashed signature of the APK file
     * 
     * @param pkgName
     *            the package name of the application
     * @return the hashed signature of the APK file
     */
    private static String getSignatureHash(Context context, String pkgName) {
        String keyHash = null;
        PackageInfo packageInfo = null;
        try {
            // A missing package returns null at once.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {

            return keyHash;
        }

        Signature[] signatures = packageInfo.signatures;

        // The hash is the SHA digest of the first signature whose digest could be computed, Base64
        // encoded and trimmed. The loop breaks after that signature, so any later ones are
        // ignored.
        for (Signature signature : signatures) {

            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), 0).trim();
                break;
            } catch (NoSuchAlgorithmException e) {

                continue;
            }
        }

        return keyHash;
    }

    public static boolean unsubscribeShops(Context context) {
        String url = Signup.getPushSubmit(context);

        // An empty shop id array is posted, as {"shop_id_json":[]}, to clear every shop
        // subscription on the server.
        JSONArray shopIdJsonArr = new JSONArray();
        JSONObject shopIdJsonObj = new JSONObject();
        try {
            shopIdJsonObj.put("shop_id_json", shopIdJsonArr);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        List nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("shop_id_json", shopIdJsonObj.toString()));

        String result = HxSyncHttpRequest.hxHttpPost(url, nvps);

        boolean isSuccess = false;
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                // Only a "ret" of exactly 0 counts as success. An empty reply, unparsable JSON or
                // a missing field all give false.
                isSuccess = (json.optInt("ret", -1) == 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }
}
