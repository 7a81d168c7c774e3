/*
 * Creates a SQLite database file at schema version 1 with one galog table, keyed by a text _id and
 * holding event and tag text columns.
 */
package com.pririria.ble;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BeaconDbHelper extends SQLiteOpenHelper {

	public BeaconDbHelper(BeaconStorage beaconStorage, Context context) {
		super(context, "BeaconManager.db", null, 1);
		storage = beaconStorage;
		this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE galog (_id TEXT PRIMARY KEY,event TEXT,tag TEXT)");
	}

	/**
	 * Version 1 is the only schema, so a version change runs no migration.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	final BeaconStorage storage;
	Context context;
}
