/*
 * Reads and prunes the push event cache in the v2_push.db file, which this class opens but never
 * creates. An event maps to cells through the le table, keyed by lid, or to Wi-Fi access points
 * through the me table, keyed by mac. Each row in those tables holds a comma-separated event id
 * list, and the events table holds each event's JSON and time window in seconds. Callers must call
 * open before any query and close afterwards.
 */
package com.pririria.location.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class PushDatabase {

	public static final Object LOCK = new Object();

	private String dbPath;
	private SQLiteDatabase db = null;

	public PushDatabase(Context context) {
		File dbFile = context.getDatabasePath("v2_push.db");
		dbPath = dbFile.getAbsolutePath();
	}

	public PushDatabase open() {
		// There is no create flag, so the file must already exist.
		db = SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return this;
	}

	public void close() {
		db.close();
	}

	public long countEvents() {
		SQLiteStatement stmt = db
				.compileStatement("select count(*) from events");
		long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	public long countPendingLids() {
		SQLiteStatement stmt;
		// This counts le rows when that table exists and me rows otherwise.
		if (hasLeTable()) {
			stmt = db.compileStatement("select count(*) from le");
		} else {
			stmt = db.compileStatement("select count(*) from me");
		}
		long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	public boolean hasLeTable() {
		Cursor cursor = db
				.rawQuery(
						"select * from sqlite_master where type= 'table' and name= 'le'",
						null);

		// A count of exactly one means the table is in sqlite_master.
		boolean has = cursor.getCount() == 1;
		cursor.close();

		return has;
	}

	public boolean hasMeTable() {
		Cursor cursor = db
				.rawQuery(
						"select * from sqlite_master where type= 'table' and name= 'me'",
						null);

		boolean has = cursor.getCount() == 1;
		cursor.close();

		return has;
	}

	/**
	 * AND binds tighter than OR, so rows with lid -1 match every lac range.
	 */
	private static final String LID_RANGE_WHERE = String.format("%s >= ? AND %s < ? OR %s = -1", "lid", "lid", "lid");

	/**
	 * A lid holds the lac above its low 16 bits. Returns low part (or -1) mapped to an event id
	 * list, and an empty map when there is no le table.
	 */
	public HashMap getEventsByLid(int lac) {
		HashMap lid_eids = new HashMap();
		if (hasLeTable()) {
			// For example lac 466 selects lids from 30539776 up to, but not including, 30605312.
			long lid_min = 65536 * (long) lac;
			long lid_max = 65536 * ((long) lac + 1);
			String[] lid_args = new String[] { String.valueOf(lid_min),
					String.valueOf(lid_max) };

			Cursor cursor = db.query("le", null, LID_RANGE_WHERE, lid_args,
					null, null, null);

			while (cursor.moveToNext()) {
				long lid = cursor.getLong(cursor.getColumnIndex("lid"));
				String event_id = cursor.getString(cursor
						.getColumnIndex("event_id"));
				// Lists left empty (or holding only commas) after deleteEvent are deleted while scanning.
				if (event_id.replaceAll(",", "").equals("")) {
					deleteLid(lid);
					continue;
				}

				if (lid == -1) {
					lid_eids.put(-1, event_id);
				} else {
					// For non-negative lids this is the low 16 bits, and a later row with the same
					// low part overwrites the earlier one.
					lid_eids.put((int) (lid % 65536), event_id);
				}
			}
			cursor.close();
		}
		return lid_eids;
	}

	public String getEventIdsByMac(String[] macs) {
		HashMap mac_eids = new HashMap();
		StringBuilder macWhere = new StringBuilder();
		ArrayList<String> macArgs = new ArrayList<String>();
		// The first term is always bound to "-1", so rows stored under mac -1 match any list of
		// macs. For macs {a, b} the clause is "mac=? OR mac=? OR mac=?" with arguments -1, a, b.
		macWhere.append("mac").append("=? OR ");
		macArgs.add("-1");
		for (String mac : macs) {
			macWhere.append("mac").append("=? OR ");
			macArgs.add(String.valueOf(mac));
		}
		{
			// Removes the trailing " OR " left by the loop. There is always at least one term, so
			// the index is positive.
			int index = macWhere.lastIndexOf(" OR ");
			if (index > 0)
				macWhere.delete(index, macWhere.length());
		}

		Cursor cursor = db.query("me", null, macWhere.toString(),
				macArgs.toArray(new String[0]), null, null, null);

		while (cursor.moveToNext()) {
			String mac = cursor.getString(cursor.getColumnIndex("mac"));
			String event_id = cursor.getString(cursor
					.getColumnIndex("event_id"));
			if (event_id.replaceAll(",", "").equals("")) {
				deleteMac(mac);
				continue;
			}
			// The ids are deduplicated across every matched row through the map. They are joined
			// with commas in map order, and the result is an empty string when nothing matches.
			for (String id : event_id.split(",")) {
				if (id != null && !id.equals(""))
					mac_eids.put(id, id);
			}
		}
		cursor.close();

		StringBuilder eids = new StringBuilder();
		for (Iterator i = mac_eids.values().iterator(); i.hasNext();) {
			String id = (String) i.next();
			if (eids.length() != 0)
				eids.append(",");
			eids.append(id);
		}
		return eids.toString();
	}

	public CachedEvent getEvent(String id) {
		String[] id_args = new String[] { String.valueOf(id) };
		Cursor cursor = db.query("events", null, "event_id = ?", id_args,
				null, null, null);

		CachedEvent info = null;
		// If several rows share the id, the last one read wins. The result is null when none
		// match.
		while (cursor.moveToNext()) {
			info = new CachedEvent();
			info.json = cursor.getString(cursor.getColumnIndex("json"));
			// The stored times are in seconds and are scaled to milliseconds for CachedEvent.
			info.beginMillis = cursor.getLong(cursor
					.getColumnIndex("begin_ts")) * 1000L;
			info.endMillis = cursor.getLong(cursor
					.getColumnIndex("end_ts")) * 1000L;
		}
		cursor.close();

		return info;
	}

	public void deleteLid(long lid) {
		String[] clause_vals = new String[] { String.valueOf(lid) };
		db.delete("le", "lid = ?", clause_vals);
	}

	/**
	 * The event_id list without the bound id as a whole item, so "12,1234" loses 12 and keeps 1234.
	 * The commas are doubled first so that each item, repeats too, has its own on both sides.
	 */
	private static final String REMOVE_ID = "trim(replace(replace(',' || replace(event_id, ',', ',,') || ',', ',' || ? || ',', ''), ',,', ','), ',')";

	/**
	 * Drops the id from each list. The getters later delete rows whose list is left empty.
	 */
	public void deleteEvent(String id) {
		String[] clause_vals = new String[] { id };
		db.delete("events", "event_id = ?", clause_vals);

		// Only one mapping table is rewritten: le when it exists, otherwise me.
		if (hasLeTable())
			db.execSQL("update le set event_id = " + REMOVE_ID,
					new Object[] { id });
		else
		db.execSQL("update me set event_id = " + REMOVE_ID,
				new Object[] { id });
	}

	public void deleteMac(String mac) {
		String[] clause_vals = new String[] { mac };
		db.delete("me", "mac = ?", clause_vals);
	}

}
