/*
 * Formats the current time or a millisecond timestamp as text with fixed SimpleDateFormat
 * patterns, and parses a date and time string back into milliseconds. One static format string,
 * set by setFormat, overrides the pattern used by the two methods that format the current time.
 * All other methods always use their own fixed pattern. Every call builds a new SimpleDateFormat,
 * so the default time zone and locale are read again each time.
 */
package com.pririria.app.speeddetector.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 系統時間
 * 
 */
public class MyTime {

	/**
	 * Shared by getHour and getDateTime() only; once it is set, both return the same pattern until
	 * it is set back to null.
	 */
	private static String mFormat = null;

	/**
	 * 設定格式
	 * 
	 * @param format
	 */
	public static void setFormat(String format) {
		mFormat = format;
	}

	/**
	 * 取得當地時間 "HH"
	 * 
	 * @return
	 */
	public static String getHour() {
		Calendar cl = Calendar.getInstance();
		cl.setTime(new Date()); // 设置时间为当前时间

		Date date = cl.getTime();
		// With mFormat null this gives the 24-hour hour, for example "08" or "17"; a pattern that
		// SimpleDateFormat rejects throws IllegalArgumentException here.
		SimpleDateFormat ft = new SimpleDateFormat(
				(mFormat == null) ? "HH" : mFormat);
		String dateTime = ft.format(date);

		return dateTime;
	}

	/**
	 * 取得當地時間 "yyyy/MM/dd HH:mm:ss"
	 * 
	 * @return
	 */
	public static String getDateTime() {
		Calendar cl = Calendar.getInstance();
		cl.setTime(new Date()); // 设置时间为当前时间

		Date date = cl.getTime();
		SimpleDateFormat ft = new SimpleDateFormat(
				(mFormat == null) ? "yyyy/MM/dd HH:mm:ss" : mFormat);
		String dateTime = ft.format(date);

		return dateTime;
	}

	/**
	 * 取得當地時間 "yyyy/MM/dd HH:mm"
	 * 
	 * @return
	 */
	public static String getDateTime(long msec) {
		// Ignores mFormat, unlike the no-argument getDateTime().
		Date date = new Date(msec);
		SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return ft.format(date);
	}

	/**
	 * 取得日期 "yyyy-MM-dd"
	 * 
	 * @return
	 */
	public static String getDate(long msec) {
		Date date = new Date(msec);
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
		return ft.format(date);
	}
	
	
	/**
	 * 取得 timestamp
	 * @param date
	 * @param time
	 * @return
	 */
	public static long getTimestamp(String date, String time){
		// Taken once, so the default date, the default time and the fallback on a parse error all
		// come from the same instant.
		long now = System.currentTimeMillis();
		
		if (date == null || "".equals(date)){
			// 預設日期須符合下方解析格式 "yyyy/MM/dd"
			date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(now));
		}
		
		if (time == null || "".equals(time)){
			// getTime adds seconds, but the pattern below stops at minutes; DateFormat.parse
			// ignores the trailing text, so "08:05:30" parses as 08:05 and the seconds are lost.
			time = getTime(now);
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		long sec;
		try {			
			sec = format.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			// On malformed input, such as a date written with dashes, the current time is returned
			// instead of an error.
			sec = now;
			e.printStackTrace();
		}
		
		return sec;
	}

	/**
	 * 取得時間 "HH:mm:ss"
	 * 
	 * @return
	 */
	public static String getTime(long msec) {
		Date date = new Date(msec);
		SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");
		return ft.format(date);
	}

	/**
	 * 取得時間 "HH:mm"
	 * 
	 * @return
	 */
	public static String getTimeNoSec(long msec) {
		Date date = new Date(msec);
		SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
		return ft.format(date);
	}

	/**
	 * 秒單位時間戳
	 * 
	 * @return String
	 */
	public static String getTimeStampOfSec() {
		// Integer division truncates, so 1999 ms becomes "1", not "2".
		return Long.toString(System.currentTimeMillis() / 1000);
	}
}
