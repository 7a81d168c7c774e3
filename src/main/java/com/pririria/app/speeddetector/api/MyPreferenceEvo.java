/*
 * Reads and writes the app's settings in a private SharedPreferences file. Each setting has one
 * key constant and, for most keys, a getter and a setter that open the file by name and touch that
 * key. Getters return a fixed default while a key has never been written, so callers never need a
 * first-run setup. Setters call commit(), so the value is written to storage before they return
 * and later getters in any part of the app see it. MyPreference uses the same key strings, but in
 * a file with a different name, so values stored by one class are never read by the other.
 */
package com.pririria.app.speeddetector.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 測速 API
 * SharedPreferences 設定值
 * 
 */
public class MyPreferenceEvo {

	/**
	 * Every method here passes this file name and mode 0 (Context.MODE_PRIVATE) to
	 * getSharedPreferences; renaming it makes all stored values unreachable, and every getter then
	 * returns its default.
	 */
	public final static String NAME = "SpeedDetectorEvoSetting";

	/**
	 * The key string is the same as the constant's name; getAdlocusSwitch returns false until
	 * setAdlocusSwitch has stored a value.
	 */
	public final static String ADLOCUS_SWITCH = "ADLOCUS_SWITCH";
	public final static String MODE = "Mode"; 
	public final static String COUNTRY = "Country"; // 國家
	/**
	 * Key for the stored Uid; it is a plain map key here and is never fetched, so it must stay
	 * byte-for-byte the same or saved Uids are lost.
	 */
	public final static String UID = "http://q.hyxencloud.com/Spd_Uid";
	public final static String COUNTRY_ID = "CountryId"; // 國家 ID
	public final static String MAP_MODE = "MapMode"; // MAP 日夜模式
	public final static String AMOUNT = "Amount"; // 顯示聲量
	public final static String VIEWPORT = "Viewport"; // 觀察角度
	public final static String OIL_AMOUNT = "OilAmount"; // 公升數
	public final static String OVERSPEED = "OverSpeed"; 
	public final static String CUSTOMSPEED = "CustomSpeed";
	/**
	 * getScreenFlip and saveScreenFlip both read and write this exact string; a value stored under
	 * any other key is not seen, and getScreenFlip then returns 0.
	 */
	public final static String SCREENFLIP = "ScreenFlipv3";
	public final static String CUSTOMHIGHSPEED = "CustomHighSpeed";
	public final static String SETSELF = "SetSelf";
	public final static String ISAGREE = "Agree";
	
	/**
	 * The two values and the date are stored as opaque strings; this class does not parse or
	 * compare them, and each getter returns null until its setter has run.
	 */
	public final static String VERSION_VERIFY_VAL_0 = "VersionVerifyVal_0";
	public final static String VERSION_VERIFY_VAL_1 = "VersionVerifyVal_1";
	public final static String VERSION_VERIFY_DATE = "VersionVerifyDate";
	
	public final static String SHOW_NEWYEAR_EDM = "ShowNewYearEdm";
	
	/**
	 * Setting Adlocus Switch 
	 * @param context
	 * @param val
	 */
	public static void setAdlocusSwitch(Context context, boolean val){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// edit() starts a fresh Editor and commit() writes it synchronously, so the new value is
		// visible to the getter as soon as this method returns.
		settings.edit().putBoolean(ADLOCUS_SWITCH, val).commit();
	}
	
	public static boolean getAdlocusSwitch(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(ADLOCUS_SWITCH, false);
	}
	
	/**
	 * 設定是否顯示新年 edm
	 */
	public static void setShowNewYearEdm(Context context, boolean val){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putBoolean(SHOW_NEWYEAR_EDM, val).commit();
	}
	
	public static boolean getShowNewYearEdm(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(SHOW_NEWYEAR_EDM, false);
	}
	
	/**
	 * 應用程式版本驗證回傳值
	 */
	public static void saveVersionVerifyVal_0(Context context, String val){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putString(VERSION_VERIFY_VAL_0, val).commit();		
	}
	
	public static String getVersionVerifyVal_0(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// A null return means nothing has been saved yet, so callers must check for null before
		// they use the string.
		return settings.getString(VERSION_VERIFY_VAL_0, null);
	}	

	public static void saveVersionVerifyVal_1(Context context, String val){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putString(VERSION_VERIFY_VAL_1, val).commit();		
	}
	
	public static String getVersionVerifyVal_1(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getString(VERSION_VERIFY_VAL_1, null);
	}	
	
	public static void saveVersionVerifyDate(Context context, String date){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putString(VERSION_VERIFY_DATE, date).commit();		
	}
	
	public static String getVersionVerifyDate(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getString(VERSION_VERIFY_DATE, null);
	}
	
	/**
	 * Agree 
	 * @param context
	 * @return true / false
	 */
	public static boolean getIsAgree(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(ISAGREE, false);
	}
	
	public static void saveIsAgree(Context context, boolean isAgree){
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putBoolean(ISAGREE, isAgree).commit();
	}
	
	/**
	 * Mode
	 * 
	 * @param context
	 * @return true / false
	 */
	public static boolean getMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Defaults to true, so saveMode(false) is the only way a caller can get false back.
		return settings.getBoolean(MODE, true);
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
		// The default is 60 here, while MyPreference falls back to 100 for the same key name in
		// its own file.
		return settings.getInt(CUSTOMSPEED, 60);
	}

	/**
	 * 螢幕翻轉度
	 * 
	 * @param context
	 * @return Int
	 */
	public static int getScreenFlip(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Any int can be stored; no range is enforced here, so callers must keep the values they
		// save inside what they later expect to read.
		return settings.getInt(SCREENFLIP, 0); // 預設値
	}

	/**
	 * 最大速限
	 * 
	 * @param context
	 * @return Int
	 */
	public static int getCustomHighSpeed(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Defaults to 100, so before any save the high limit is above the default custom limit of
		// 60.
		return settings.getInt(CUSTOMHIGHSPEED, 100);
	}

	/**
	 * 取得儲存於 device 的 Uid
	 * 
	 * @param context
	 * @return String
	 */
	public static String getUid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getString(UID, null);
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
	 * 開/關車模式
	 * 
	 * @param context
	 * @param mode
	 */
	public static void saveMode(Context context, boolean mode) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putBoolean(MODE, mode).commit();
	}

	/**
	 * 記錄所在國家 name
	 * 
	 * @param context
	 * @param name
	 * @return void
	 */
	public static void saveCountry(Context context, String name) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putString(COUNTRY, name).commit();
	}

	/**
	 * 取得所在國家 name
	 * 
	 * @param context
	 * @return String
	 */
	public static String getCountry(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getString(COUNTRY, null);
	}

	/**
	 * 記錄所在國家 id
	 * 
	 * @param context
	 * @param id
	 * @return void
	 */
	public static void saveCountryId(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putInt(COUNTRY_ID, id).commit();
	}

	/**
	 * 取得所在國家 id
	 * 
	 * @param context
	 * @return int
	 */
	public static int getCountryId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// A stored id of 0 cannot be told apart from "never saved", because 0 is also the default.
		return settings.getInt(COUNTRY_ID, 0);
	}

	/**
	 * 設定 MAP 日夜模式
	 * 
	 * @param context
	 * @param mode
	 * @return void
	 */
	public static void saveMapMode(Context context, int mode) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putInt(MAP_MODE, mode).commit();
	}

	/**
	 * 取得 MAP 日夜模式
	 * 
	 * @param context
	 * @return int
	 */
	public static int getMapMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Returns 0 until saveMapMode runs, so callers should treat 0 as the initial map mode.
		return settings.getInt(MAP_MODE, 0);
	}

	/**
	 * 設定是否顯示聲量
	 * 
	 * @param context
	 * @param b
	 * @return void
	 */
	public static void saveAmount(Context context, boolean b) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putBoolean(AMOUNT, b).commit();
	}

	/**
	 * 取得是否顯示聲量
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean getAmount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// The default is true, so the amount is shown until saveAmount(false) is called.
		return settings.getBoolean(AMOUNT, true);
	}

	/**
	 * 設定觀察角度
	 * 
	 * @param context
	 * @param is2D
	 * @return void
	 */
	public static void saveViewport(Context context, boolean is2D) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Stores the flag given as is2D under VIEWPORT; getViewport returns true while nothing has
		// been stored.
		settings.edit().putBoolean(VIEWPORT, is2D).commit();
	}

	/**
	 * 取得觀察角度
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean getViewport(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		return settings.getBoolean(VIEWPORT, true);
	}

	/**
	 * 油耗公升數
	 * 
	 * @param context
	 * @return
	 */
	public static int getOilAmount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Returns 0 both before any save and after saveOilAmount(context, 0).
		return settings.getInt(OIL_AMOUNT, 0);
	}

	/**
	 * 記錄油耗公升數
	 * 
	 * @param context
	 * @param item
	 */
	public static void saveOilAmount(Context context, int item) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putInt(OIL_AMOUNT, item).commit();
	}


	/**
	 * 記錄安全速限
	 * 
	 * @param context
	 * @param speed
	 */
	public static void saveCustomSpeed(Context context, int speed) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Writes the same key getCustomSpeed reads; once any value is saved, getCustomSpeed stops
		// falling back to 60.
		settings.edit().putInt(CUSTOMSPEED, speed).commit();
	}


	/**
	 * 螢幕翻轉角度設定
	 * 
	 * @param context
	 * @param screenFlip
	 */
	public static void saveScreenFlip(Context context, int screenFlip) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		settings.edit().putInt(SCREENFLIP, screenFlip).commit();
	}

	/**
	 * 最大速限設定
	 * 
	 * @param context
	 * @param speed
	 */
	public static void saveCustomHighSpeed(Context context, int speed) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// Not checked against the custom speed, so a caller can store a high limit below it.
		settings.edit().putInt(CUSTOMHIGHSPEED, speed).commit();
	}

	/**
	 * 記錄手動設定速限
	 * 
	 * @param context
	 * @param isSelf
	 */
	public static void saveSetSelf(Context context, boolean isSelf) {
		SharedPreferences settings = context.getSharedPreferences(NAME, 0);
		// getSetSelf returns false until this method stores true.
		settings.edit().putBoolean(SETSELF, isSelf).commit();
	}
}
