/*
 * Reads per-fence cell data from SQLite files named "<key>_gf.db" in the app's database directory.
 * findCellFences maps each cell id under a location area code to event ids: the ids for the lac
 * come from GeofenceDbAdapter, findDbName turns each into a file key, and that file's "fp" bitmap
 * is decoded. loadLacs lists the lac values one file covers.
 */
package com.pririria.geofence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class RegionDb {
	private String path;
	private SQLiteDatabase database = null;
	public static final Object lock = new Object();

	private RegionDb(Context context, String geofenceHashKey) {
		File dbFile = context.getDatabasePath(fileNameFor(geofenceHashKey));
		path = dbFile.getAbsolutePath();
	}

	static String fileNameFor(String geofenceHashKey) {
		return geofenceHashKey + "_gf.db";
	}

	private ArrayList readCellIds(int lac) {
		Cursor cursor = database.query("fp", null, "lac=?", new String[] {String.valueOf(lac)}, null, null, null, "1");
		int colId = cursor.getColumnIndex("ci");
		ArrayList ids = new ArrayList();
		while (cursor.moveToNext()) {
			byte[] data = cursor.getBlob(colId);
			// the blob is a bitmap: bit j of byte i marks cell id i * 8 + j
			for (int i = 0, max = data.length; i < max; i++) {
				byte b = data[i];
				if (b != 0) {
					for (int j = 0; j < 8; j++) {
						// Shifting left by j and masking 0x80 reads bits from most significant
						// down; for example, byte 2 holding 0x41 yields ids 17 and 23.
						boolean bit = (b << j & 0x80) != 0;
						if (bit) {
							ids.add(new Integer(i * 8 + j));
						}
					}
				}
			}
		}
		cursor.close();
		database.close();
		System.gc();
		return ids;
	}

	/**
	 * Returns a map from cell id to the set of event ids whose files mark that cell; ids with no
	 * file on disk are skipped.
	 */
	static HashMap findCellFences(Context context, int lac) {
		HashMap cids = new HashMap();
		HashSet eids = null;
		synchronized (GeofenceDbAdapter.LOCK) {
			GeofenceDbAdapter dbAdapter = new GeofenceDbAdapter(context);
			dbAdapter.openDatabase();
			eids = dbAdapter.getEventIdsByLid(lac);
			dbAdapter.close();
		}
		Iterator i = eids.iterator();
		while (i.hasNext()) {
			String eid = (String) i.next();
			// Event ids are kept as strings and parsed as integers to derive the file key.
			String geofenceHashKey = findDbName(context, Integer.valueOf(eid).intValue());
			if (geofenceHashKey != null) {
				RegionDb db = new RegionDb(context, geofenceHashKey);
				db.open();
				ArrayList regionCids = db.readCellIds(lac);
				db.close();
				Iterator j = regionCids.iterator();
				while (j.hasNext()) {
					addToMap(cids, ((Integer) j.next()).intValue(), eid);
				}
			}
		}

		return cids;
	}

	/**
	 * Returns an empty set when the file does not exist; otherwise it holds every lac in "fp",
	 * with duplicates collapsed.
	 */
	static HashSet loadLacs(Context context, String geofenceHashKey) {
		HashSet list = new HashSet();
		RegionDb db = new RegionDb(context, geofenceHashKey);
		File file = context.getDatabasePath(fileNameFor(geofenceHashKey));
		if (file.exists()) {
			db.open();
			String[] columns = {"lac"};
			Cursor cursor = db.database.query("fp", columns, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(cursor.getInt(0));
			}
			db.close();
		}
		return list;
	}

	private void close() {
		database.close();
	}

	/**
	 * Adds eid to the set kept for cellId, creating the set when the cell is first seen.
	 */
	private static void addToMap(HashMap map, int cellId, String eid) {
		HashSet regions = (HashSet) map.get(cellId);
		if (regions == null)
			regions = new HashSet();
		regions.add(eid);
		map.put(cellId, regions);
	}

	private RegionDb open() {
		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return this;
	}

	/**
	 * Tries the key hashed with second argument 1, then 3, and returns the first whose file
	 * exists, or null when neither does.
	 */
	static String findDbName(Context context, int eid) {
		String name = GeofenceTask.hashFileKey(eid, 1);
		if (context.getDatabasePath(fileNameFor(name)).exists()) {
			return name;
		}
		name = GeofenceTask.hashFileKey(eid, 3);
		if (context.getDatabasePath(fileNameFor(name)).exists()) {
			return name;
		}
		return null;
	}
}
