package com.pririria.geofence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a downloaded "<key>_gf.db" stage file for MacDb. The file comes from the server with its
 * table (me or fp), so nothing is created or upgraded here.
 */
class FenceDbHelper extends SQLiteOpenHelper
{
   final MacDb macDb;

   FenceDbHelper(MacDb macDb, Context context, String dbName)
   {
      super(context, dbName, null, 1);
      this.macDb = macDb;
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // the downloaded file already holds its table
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // nothing to upgrade
   }
}
