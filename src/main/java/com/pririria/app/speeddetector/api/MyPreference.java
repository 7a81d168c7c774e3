package com.pririria.app.speeddetector.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 測速 API
 * SharedPreferences 設定值
 * 
 */
public class MyPreference {
	/**
	 * Preference file name. MyPreferenceEvo uses a different file, so keys with the same name
	 * there hold separate values.
	 */
	public final static String NAME = "SpeedDetectorSetting";
	public final static String MODE = "Mode";
	public final static String TIMES = "Times";
	public final static String OVERSPEED = "OverSpeed";
	public final static String CUSTOMSPEED = "CustomSpeed";
	public final static String SETSELF = "SetSelf";
	/**
	 * This string is used only as a key name. Changing it makes a previously saved uid unreadable.
	 */
	public final static String UID = "http://q.hyxencloud.com/Spd_Uid";
	public final static String ISAGREE = "Agree";
	
	/**
	 * Agree 
	 * @param context
	 * @return true / false
	 */
	public static boolean getIsAgree(Context context){
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(ISAGREE, false);
	}
	
	/**
	 * Mode
	 * 
	 * @param context
	 * @return true / false
	 */
	public static boolean getMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Returns true when nothing has been saved yet.
		return settings.getBoolean(MODE, true);
	}

	/**
	 * Times
	 * 
	 * @param context
	 * @return true / false
	 */
	public static boolean getTimes(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(TIMES, true);
	}

	/**
	 * Over Speed
	 * 
	 * @param context
	 * @return true / false
	 */
	public static boolean getOverSpeed(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(OVERSPEED, true);
	}

	/**
	 * Set Self
	 * 
	 * @param context
	 * @return true / false
	 */
	public static boolean getSetSelf(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(SETSELF, false);
	}

	/**
	 * Custom Speed
	 * 
	 * @param context
	 * @return
	 */
	public static int getCustomSpeed(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Defaults to 100 when never saved. MyPreferenceEvo defaults the same key to 60 in its own
		// file.
		return settings.getInt(CUSTOMSPEED, 100);
	}

	/**
	 * 取得儲存於 device 的 Uid
	 * 
	 * @param context
	 * @return String
	 */
	public static String getUid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);

		// Returns null until saveUid has been called.
		return settings.getString(UID, null);
	}

	/**
	 * 儲存設定
	 * 
	 * @param context
	 * @param mode
	 * @param times
	 * @param overspeed
	 * @param setself
	 * @param customspeed
	 */
	public static void saveSettings(Context context, boolean mode,
			boolean times, boolean overspeed, boolean setself, int customspeed) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Each value gets its own commit(), which writes synchronously on the calling thread. The
		// five writes are not one atomic update.
		settings.edit().putBoolean(MODE, mode).commit();
		settings.edit().putBoolean(TIMES, times).commit();
		settings.edit().putBoolean(OVERSPEED, overspeed).commit();
		settings.edit().putBoolean(SETSELF, setself).commit();
		settings.edit().putInt(CUSTOMSPEED, customspeed).commit();
	}

	/**
	 * 將 Uid 儲存於 device
	 * 
	 * @param context
	 * @param uid
	 */
	public static void saveUid(Context context, String uid) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putString(UID, uid).commit();
	}
	
	/**
	 * save isagree
	 * @param context
	 * @param isAgree
	 */
	public static void saveIsAgree(Context context, boolean isAgree){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putBoolean(ISAGREE, isAgree).commit();
	}
}
