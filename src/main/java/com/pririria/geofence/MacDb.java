/*
 * Opens the "<key>_gf.db" database through a FenceDbHelper and reads MAC strings from its "me"
 * table, with a per-file lock registry for callers that must serialise access. Call open before
 * getMacs or hasMacTable, and close afterwards.
 */
package com.pririria.geofence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps a downloaded stage file named "<key>_gf.db", the same file RegionDb reads.
 */
class MacDb {
	private static HashMap locks = new HashMap();
	private SQLiteDatabase database = null;
	private FenceDbHelper helper = null;
	private final String dbName;

	public MacDb(Context context, String key) {
		dbName = String.format("%s_gf.db", key);
		helper = new FenceDbHelper(this, context, dbName);
	}

	/**
	 * Returns the same lock object for every call with an equal name, creating it on first use;
	 * the map itself is guarded by its own monitor.
	 */
	public static Object getLock(String dbName) {
		synchronized(locks) {
			Object lock = locks.get(dbName);
			if(lock == null) {
				lock = new Object();
				locks.put(dbName, lock);
			}
			return lock;
		}
	}
	
	public String getDbName() {
		return dbName;
	}

	public void close() {
		helper.close();
	}

	public MacDb open() {
		database = helper.getWritableDatabase();
		return this;
	}

	public ArrayList getMacs() {
		ArrayList list = new ArrayList();
		Cursor cursor = database.query("me", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("mac")));
		}
		cursor.close();
		return list;
	}

	public boolean hasMacTable() {
		// True only when sqlite_master lists exactly one table named "me".
		Cursor cursor = database.rawQuery("select * from sqlite_master where type= 'table' and name= 'me'", null);
		boolean isExists = cursor.getCount() == 1;
		cursor.close();
		return isExists;
	}
}
