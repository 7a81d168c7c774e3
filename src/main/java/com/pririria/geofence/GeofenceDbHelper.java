/*
 * Creates the version-1 schema of hx_geofence.db for GeofenceDbAdapter: events keyed by event_id,
 * lac_map pairing an integer lid with a text event_id, and me mapping each mac to its
 * comma-separated id list, plus ascending indexes on lac_map.l and me.mac. onUpgrade does nothing,
 * so the schema stays as it was first created.
 */
package com.pririria.geofence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeofenceDbHelper extends SQLiteOpenHelper
{
   /**
    * Stored, but not read anywhere in this class.
    */
   final GeofenceDbAdapter adapter;

   public GeofenceDbHelper(GeofenceDbAdapter dba, Context context)
   {
      super(context, "hx_geofence.db", null, 1);
      adapter = dba;
   }

   @Override
   /**
    * create tables
    */
   public void onCreate(SQLiteDatabase db) {
      StringBuilder sb = new StringBuilder();

      // The defaults matter: GeofenceDbAdapter.insertEvent leaves out fence and status, so they
      // start at 0, and -1 in starting_ts or expiring_ts means unset.
      sb.append("CREATE TABLE events (")
      .append("event_id INTEGER PRIMARY KEY,")
      .append("identify TEXT,")
      .append("lat REAL,")
      .append("lon REAL,")
      .append("radius INTEGER,")
      .append("fence INTEGER DEFAULT 0,")
      .append("status INTEGER DEFAULT 0,")
      .append("starting_ts INTEGER DEFAULT -1,")
      .append("expiring_ts INTEGER DEFAULT -1,")
      .append("ref_eid INTEGER DEFAULT -1,")
      .append("user_fence INTEGER DEFAULT -1)");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      // event_id is TEXT here and in me but INTEGER in events, so lookups in these two tables
      // return ids as strings.
      sb.append("CREATE TABLE lac_map (")
        .append("l INTEGER,")
      .append("event_id TEXT,")
      .append("UNIQUE(l,event_id) ON CONFLICT IGNORE)");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("CREATE TABLE me (")
      .append("mac TEXT PRIMARY KEY,")
      .append("event_id TEXT)");

      db.execSQL(sb.toString());
      
      // create index for table joint query.
      sb = new StringBuilder();
      sb.append(String.format("CREATE INDEX %s ON %s (%s ASC)", "index_lid", "lac_map", "l"));
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append(String.format("CREATE INDEX %s ON %s (%s ASC)", "index_mac", "me", "mac"));
      db.execSQL(sb.toString());
      
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion,
         int newVersion) {
      // nothing to upgrade
   }
}
