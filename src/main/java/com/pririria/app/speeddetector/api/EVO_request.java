package com.pririria.app.speeddetector.api;

import android.content.Context;
import android.provider.Settings;

import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.net.HxSyncHttpRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's calls to its server. Each call blocks, so callers run them off the UI thread. Every
 * answer is a JSON object; a call that gets none returns null or false.
 */
public class EVO_request {

	private static final String HOST = "http://api.example/";

	/**
	 * Returns {uid, status} for a device id; status "0" means the uid was issued.
	 */
	public static String[] getUid(String id) {
		JSONObject o = post("evo/uid", "id", id);
		return o == null ? null : new String[] { o.optString("uid"), o.optString("status") };
	}

	/**
	 * Returns {version}: the version name of the current release.
	 */
	public static String[] checkVer() {
		JSONObject o = post("evo/version");
		return o == null ? null : new String[] { o.optString("version") };
	}

	/**
	 * Reports a point of a type (1 camera, 2 traffic, 3 police) at lat, lon, seen travelling in dir.
	 */
	public static boolean autoReport(String uid, int type, float dir, double lat, double lon,
			String country) {
		return isOk(post("evo/report", "uid", uid, "type", String.valueOf(type), "dir",
				String.valueOf(dir), "lat", String.valueOf(lat), "lon", String.valueOf(lon),
				"country", country));
	}

	/**
	 * Votes a point correct or wrong; neverSee also hides it from this uid from now on.
	 */
	public static boolean vote(String uid, String poiId, boolean correct, boolean neverSee) {
		return isOk(post("evo/vote", "uid", uid, "poi_id", poiId, "correct", correct ? "1" : "0",
				"never_see", neverSee ? "1" : "0"));
	}

	/**
	 * Points of a type within radius metres of lat, lon, nearest first, limit to a page.
	 */
	public static EvoPoi[] getNearBy(String uid, String country, double lat, double lon, int type,
			int radius, int limit, int page) {
		return toPois(post("evo/nearby", "uid", uid, "country", country, "lat", String.valueOf(lat),
				"lon", String.valueOf(lon), "type", String.valueOf(type), "radius",
				String.valueOf(radius), "limit", String.valueOf(limit), "page", String.valueOf(page)));
	}

	/**
	 * As getNearBy, from the care service, which also takes the device's psha1.
	 */
	public static EvoPoi[] getNearByofLove(Context context, String uid, String country, double lat,
			double lon, int type, int radius, int limit, int page) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return toPois(post("care/nearby", "psha1", EncryptConverter.encrypt(id == null ? "Simulator" : id),
				"uid", uid, "country", country, "lat", String.valueOf(lat), "lon", String.valueOf(lon),
				"type", String.valueOf(type), "radius", String.valueOf(radius), "limit",
				String.valueOf(limit), "page", String.valueOf(page)));
	}

	public static EvoPoi[] getGooglePOI(Context context, double lat, double lon, int type, int country) {
		return getGooglePOI(context, lat, lon, type, country, 20, 0);
	}

	/**
	 * Places of a type near lat, lon in the Google place form: results with name, corp_name,
	 * reference, vicinity and geometry.location.
	 */
	public static EvoPoi[] getGooglePOI(Context context, double lat, double lon, int type,
			int country, int limit, int page) {
		JSONObject o = post("evo/place", "lat", String.valueOf(lat), "lon", String.valueOf(lon),
				"type", String.valueOf(type), "country", String.valueOf(country), "limit",
				String.valueOf(limit), "page", String.valueOf(page));
		if (o == null)
			return null;
		JSONArray results = o.optJSONArray("results");
		EvoPoi[] pois = new EvoPoi[results == null ? 0 : results.length()];
		for (int i = 0; i < pois.length; i++) {
			JSONObject r = results.optJSONObject(i);
			JSONObject location = r.optJSONObject("geometry").optJSONObject("location");
			pois[i] = new EvoPoi();
			pois[i].name = r.optString("name");
			pois[i].corp_name = r.optString("corp_name");
			pois[i].reference = r.optString("reference");
			pois[i].poi_addr = r.optString("vicinity");
			pois[i].lat = location.optDouble("lat");
			pois[i].lon = location.optDouble("lng");
		}
		return pois;
	}

	/** A success answer carries err 0. */
	private static boolean isOk(JSONObject o) {
		return o != null && o.optInt("err", -1) == 0;
	}

	private static EvoPoi[] toPois(JSONObject o) {
		if (!isOk(o))
			return null;
		JSONArray array = o.optJSONArray("pois");
		EvoPoi[] pois = new EvoPoi[array == null ? 0 : array.length()];
		for (int i = 0; i < pois.length; i++) {
			JSONObject p = array.optJSONObject(i);
			pois[i] = new EvoPoi();
			pois[i].poi_id = p.optLong("poi_id");
			pois[i].lat = p.optDouble("lat");
			pois[i].lon = p.optDouble("lon");
			pois[i].aplus = p.optInt("aplus");
			pois[i].mplus = p.optInt("mplus");
			pois[i].plus = p.optInt("plus");
			pois[i].dir = p.optInt("dir");
			pois[i].spdlimit = p.optInt("spdlimit");
			pois[i].expire_ts = p.optLong("expire_ts");
			pois[i].poi_name = p.optString("poi_name");
			pois[i].poi_addr = p.optString("poi_addr");
			pois[i].poi_desc = p.optString("poi_desc");
			JSONArray phones = p.optJSONArray("poi_phone");
			if (phones != null && phones.length() > 0) {
				pois[i].poi_phone = new String[phones.length()];
				for (int j = 0; j < phones.length(); j++)
					pois[i].poi_phone[j] = phones.optString(j);
			}
		}
		return pois;
	}

	/** Posts name, value pairs (null values are left out) to a path on HOST. */
	private static JSONObject post(String path, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null)
				params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		String result = HxSyncHttpRequest.httpPost(HOST + path, params);
		try {
			return result == null ? null : new JSONObject(result);
		} catch (JSONException e) {
			return null;
		}
	}
}
