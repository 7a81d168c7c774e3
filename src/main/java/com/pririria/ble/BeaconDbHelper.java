package com.pririria.ble;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BeaconDbHelper extends SQLiteOpenHelper {

	public BeaconDbHelper(BeaconStorage beaconStorage, Context context) {
		super(context, "BeaconManager.db", null, 1);
		manager = beaconStorage;
		this.context = context;
	}

	public void onCreate(SQLiteDatabase sqlitedatabase) {
		String s = "CREATE TABLE galog (_id TEXT PRIMARY KEY,event TEXT,tag TEXT)";
		sqlitedatabase.execSQL(s);
	}

	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
	}

	final BeaconStorage manager;
	Context context;
}
