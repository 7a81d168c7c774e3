/*
 * Wraps the hx_geofence.db SQLite database, whose schema GeofenceDbHelper creates, with three
 * tables: events (fence regions keyed by the hashCode of their identify), lac_map (pairs of an
 * integer lid and an event id) and me (each mac with a comma-separated list of event ids).
 * openDatabase must run before any query method, since every one reads the database field it sets,
 * and close releases the helper afterwards. An event moves from fence 0 to fence 1 and is then
 * deleted through consumeEvent, which also strips its lac_map rows, its mac references and its
 * region db file. Callers that open and close a short-lived adapter synchronize on the static
 * LOCK, as resetDatabase and GeofenceTask.onTimeout do.
 */
package com.pririria.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

class GeofenceDbAdapter
{
   /**
    * Shared monitor for open-use-close sequences across adapter instances; no adapter method takes
    * it by itself.
    */
   public final static Object LOCK = new Object();

   /**
    * An expiring_ts of -1 means no expiry, so only rows with a real expiring_ts earlier than the
    * bound time match.
    */
   private final static String EXPIRED_WHERE = String.format("%s!=-1 AND %s<?", "expiring_ts", "expiring_ts");
   /**
    * Binds status, then a time; a row left at the default starting_ts of -1 also matches, since -1
    * is at or before any current time.
    */
   private final static String PENDING_WHERE = String.format("%s=? AND %s<=?", "status", "starting_ts");
   private final static String STATUS_WHERE = String.format("%s=?", "status");
   /**
    * The fourth argument leaves a literal %s in the string, which updateMacs fills with the event
    * id by a second String.format; adding event 7 to a mac whose list is "5" gives "5,7".
    */
   private final static String MAC_UPDATE_SQL = String.format("UPDATE %s SET %s = %s || ',' || '%s' WHERE %s=?", 
         "me", "event_id", "event_id", "%s", "mac");
   /**
    * Drops one id from every mac's list as a whole item, so "12,1234" loses 12 and keeps 1234; the
    * commas are doubled first so that each item, repeats too, has its own on both sides.
    */
   private final static String MAC_REMOVE_SQL = "UPDATE me SET event_id = trim(replace(replace(',' || replace(event_id, ',', ',,') || ',', ',' || ? || ',', ''), ',,', ','), ',')";

   /**
    * Null until openDatabase; every query method dereferences it.
    */
   private SQLiteDatabase database = null;
   private GeofenceDbHelper helper = null;
   private Context context = null;

   /**
    * Only builds the helper; no database file is opened or created until openDatabase.
    */
   @SuppressWarnings("javadoc")
   public GeofenceDbAdapter(Context context){
      this.helper = new GeofenceDbHelper(this, context);
      this.context = context;
   }

   /**
    * 
    * check that the database can be read, delete the database file otherwise.
    * 
    */
   public static void resetDatabase(Context context)
   {
      // Opening, counting lac_map rows and closing act as a probe: any exception, such as an
      // unreadable file or a missing table, deletes the file so the helper builds a new schema on
      // the next open.
      synchronized (LOCK)
      {
         try
         {
            GeofenceDbAdapter dba = new GeofenceDbAdapter(context);
            dba.openDatabase();
            dba.countLids();
            dba.close();
         }
         catch (Exception e)
         {
            context.getDatabasePath("hx_geofence.db").delete();
         }
      }
   }

   /**
    * get event data from db by event_id.
    * 
    * @param event_id
    * @return the last matching event, or null if none
    */
   public FenceRegion getEvent(long event_id){
      // event_id is the INTEGER PRIMARY KEY of events, so zero or one row comes back.
      Cursor cursor = database.query("events", null, String.format("%s=?", "event_id"), new String[]{String.valueOf(event_id)}, null, null, null);
      FenceRegion region = null;
      while(cursor.moveToNext())
      {
         double lat   = cursor.getDouble(cursor.getColumnIndex("lat"));
         double lng   = cursor.getDouble(cursor.getColumnIndex("lon"));
         int radius   = cursor.getInt(cursor.getColumnIndex("radius"));
         int fence    = cursor.getInt(cursor.getColumnIndex("fence"));
         String ident = cursor.getString(cursor.getColumnIndex("identify"));
         long starting_ts = cursor.getLong(cursor.getColumnIndex("starting_ts"));
         long expiring_ts  = cursor.getLong(cursor.getColumnIndex("expiring_ts"));
         int status   = cursor.getInt(cursor.getColumnIndex("status"));
         int userFence   = cursor.getInt(cursor.getColumnIndex("user_fence"));

         region = new FenceRegion(lat, lng, radius, fence, ident, starting_ts, expiring_ts, status, userFence);
      }
      cursor.close();

      return region;
   }

   /**
    * find events with "fence" value 0 inside a box of about 1.5 miles
    * around the location, keeping those whose radius covers the location.
    * 
    */
   public ArrayList findEventsNear(double curr_lat, double curr_lng)
   {
      // Latitude  range .0217d represents 1.5 mile length
      double dLongiEntend = 1.5d / Math.abs(Math.cos(curr_lat / 180.0 * Math.PI) * 69.0d);
      // 0.0217... is 1.5/69 degrees of latitude; the longitude half-width is 1.5/(69·cos lat), so
      // at latitude 60 (cos 0.5) it is about 0.0435 degrees. Locale.US keeps '.' as the decimal
      // separator so the numbers parse as SQL, and %f rounds them to six decimals.
      String sql = String.format(Locale.US, "(%s BETWEEN %f AND %f AND %s BETWEEN %f AND %f) AND %s=%d", 
            "lat", curr_lat - 0.021739130434782608d, 0.021739130434782608d + curr_lat,
            "lon", curr_lng - dLongiEntend, dLongiEntend + curr_lng,
            "fence", 0);

      Cursor cursor = database.query("events", null, sql, null, null, null, null);
      // Location.distanceTo gives metres, so radius is compared as metres below.
      Location tagLoc = new Location("1");
      tagLoc.setLatitude(curr_lat);
      tagLoc.setLongitude(curr_lng);
      ArrayList regions = new ArrayList();

      while(cursor.moveToNext())
      {
         double lat  = cursor.getDouble(cursor.getColumnIndex("lat"));
         double lng  = cursor.getDouble(cursor.getColumnIndex("lon"));

         Location curLoc = new Location("1");
         curLoc.setLatitude(lat);
         curLoc.setLongitude(lng);
         int radius = cursor.getInt(cursor.getColumnIndex("radius"));

         // The box is only a coarse filter; this exact test keeps events whose radius reaches the
         // current point.
         if((double) curLoc.distanceTo(tagLoc) <= radius){

            int fence  = cursor.getInt(cursor.getColumnIndex("fence"));
            String ident = cursor.getString(cursor.getColumnIndex("identify"));
            long starting_ts = cursor.getLong(cursor.getColumnIndex("starting_ts"));
            long expiring_ts  = cursor.getLong(cursor.getColumnIndex("expiring_ts"));
            int status   = cursor.getInt(cursor.getColumnIndex("status"));
            int userFence   = cursor.getInt(cursor.getColumnIndex("user_fence"));

            regions.add(new FenceRegion(lat, lng, radius, fence, ident, starting_ts, expiring_ts, status, userFence)); 
         }
      }
      cursor.close();

      return regions;
   }

   /**
    * find the fences of each cell under a LAC.
    * 
    * @param lac
    * @return map from cell id to the ids of the fences there
    */
   public HashMap loadFenceMap(final int lac)
   {
      // Does not touch this adapter's database; RegionDb does the lookup from the context alone.
      return (RegionDb.findCellFences(context, lac));
   }

   /**
    * find region where macs are involved and
    * return the event_id
    * 
    */
   public HashSet getEventIdsByMacs(final String[] macs)
   {
      final HashSet event_ids = new HashSet();

      // For two macs the clause becomes "mac='-1' OR mac=? OR mac=?", one placeholder per array
      // element, so macs binds one-to-one as the arguments.
      StringBuilder sb = new StringBuilder();

      // placeholder term so the clause is never empty
      sb.append("mac").append("='-1' OR ");
      for(String mac : macs)
         sb.append("mac").append("=? OR ");

      // trim last instance
      int last_index = sb.lastIndexOf(" OR ");
      // The fixed first term keeps the last " OR " past index 0, so trimming always happens; with
      // an empty array the clause reduces to "mac='-1'".
      if(last_index > 0)
         sb.delete(last_index, sb.length());

      // mac is the primary key of me, so each mac yields at most one row.
      Cursor cursor = database.query("me", null, sb.toString(), macs, null, null, null);

      while(cursor.moveToNext())
      {
         String mac  = cursor.getString(cursor.getColumnIndex("mac"));
         // event_id is a comma-separated list. Removing an event drops its id, so an empty list
         // (or one of only commas) deletes the mac row during the scan.
         String idList = cursor.getString(cursor.getColumnIndex("event_id"));

         // no event left for this mac
         if(idList.replaceAll(",", "").equals(""))
            removeMac(mac);
         else
            // skip ids that have been removed
            for(String id : idList.split(","))
            {
               // split keeps empty items between doubled commas, so ",7,,9" gives "", "7", "", "9"
               // and the empty ones are skipped.
               if(id == null || id.equals("")) continue;
               // Ids stay as String, the same type getEventIdsByLid returns.
               event_ids.add(id);
            }
      }
      cursor.close();

      return event_ids;
   }

   public void close()
   {
      helper.close();
   }
   
   public void insertEvent(double lat, double lng, int radius, String key, long starting_ts, long expiring_ts, int userFence){
      // String.hashCode of the key becomes the primary key, so inserting the same key again
      // replaces the old row, and two keys with equal hash codes also share one id.
      int id = key.hashCode();
      
      // remove the one of the same identify
      deleteEvent(id);

      // fence and status are not set, so the new row takes their defaults of 0 even when the row
      // it replaces had moved on; deleteEvent has already dropped the old lac_map rows and mac
      // references, so none carry over.
      ContentValues values = new ContentValues();
      values.put("event_id", id);
      values.put("identify", key);
      values.put("lat", lat);
      values.put("lon", lng);
      values.put("radius", radius);
      values.put("starting_ts", starting_ts);
      values.put("expiring_ts", expiring_ts);
      values.put("user_fence", userFence);
      database.insert("events", null, values);
   }
   
   /**
    * Matches by id only; if no row has this id, nothing changes.
    */
   public void updateStatus(int event_id, int status) {
      ContentValues values = new ContentValues();
      values.put("status", status);
      database.update("events", values, String.format("%s=?", "event_id"), new String[] { String.valueOf(event_id) });
   }
   
   public void insertRegion(Region region)
   {
      insertEvent(region.getLat(), region.getLon(), region.getRadius(), region.getIdentify(), region.getStartingTs(), region.getExpiringTs(), region.getUserFence());
   }

   public void removeMac(String mac)
   { 
      String[] macArr = new String [] {mac};

      // Deletes the whole row for this mac, whatever ids its list still holds.
      database.delete("me", "mac = ?", macArr);
   }
   
   /**
    * insert into table me
    * 
    */
   public void updateMacs(ArrayList macs, int event_id)
   {
      // event_id must exist in table events
      Cursor cursor = database.query("events", null, "event_id=?", new String[]{String.valueOf(event_id)}, null, null, null);
      int cnt = cursor.getCount();
      cursor.close();
      
      // Returning here means no mac is recorded for an event that is gone, for example one removed
      // by consumeEvent or deleteExpiredEvents.
      if(cnt == 0) return;
      
      // values carries event_id once and mac is overwritten on each pass, so a newly inserted mac
      // row starts its list with just this id.
      ContentValues values = new ContentValues();
      values.put("event_id", event_id);

      database.beginTransaction();

      try
      {
         for(Object mc : macs)
         {
            // Each element must be a String; any other type throws inside the try and rolls the
            // batch back.
            String mac = (String)mc;

            values.put("mac", mac);
            // A count per mac decides between appending to an existing list and inserting a new
            // row.
            SQLiteStatement ss = database.compileStatement(String.format("select count(*) from %s where %s=?", "me", "mac"));
            ss.bindString(1, mac);
            long cnt2 = ss.simpleQueryForLong();
            ss.close();
            // Appending does not check the list first, so repeating a call adds the id again,
            // turning "7" into "7,7".
            if(cnt2 > 0)
               database.execSQL(String.format(MAC_UPDATE_SQL, event_id), new Object[] { mac });
            else
               database.insert("me", null, values);
         }

         database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
         // Any failure skips setTransactionSuccessful, so endTransaction rolls back every mac of
         // this call, not just the one that failed.
         Log.e("GeofenceDbAdaper", "updateMacs error", e);
      }
      finally
      {
         database.endTransaction();
      }
   }

   /**
    * insert into table lac_map
    * 
    */
   public void updateLids(HashSet lids, int event_id)
   {
      // event_id must exist in table events
      Cursor cursor = database.query("events", null, "event_id=?", new String[]{String.valueOf(event_id)}, null, null, null);
      // Same existence check as updateMacs: lid rows are only written for an event that is still
      // present.
      int cnt = cursor.getCount();
      cursor.close();
      
      if(cnt == 0) return;
      
      ContentValues values = new ContentValues();
      values.put("event_id", event_id);

      database.beginTransaction();

      try
      {
         for(Object l : lids)
         {
            // Each element must be an Integer; the UNIQUE(l,event_id) ON CONFLICT IGNORE rule
            // makes a repeated pair a silent no-op.
            values.put("l", (Integer) l);
            database.insert("lac_map", null, values);
         }

         database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
         // A failure rolls back all lids of this call.
         Log.e("GeofenceDbAdaper", "updateLids error", e);
      }
      finally
      {
         database.endTransaction();
      }
   }
   
   /**
    * Returns the stage the event moves to: fence 0 gives 1 (the row kept with fence 1, or deleted
    * when user_fence is 1), fence 1 deletes the row and gives 2, and a missing row keeps -1.
    * Whatever the stage, the lac_map rows, mac references and region db file of the id are
    * removed.
    */
   public int consumeEvent(int event_id)
   {
      int fence = -1;
      String where = String.format("%s=?", "event_id");
      String args[] = new String[]{ String.valueOf(event_id) };
      int userFence = -1;
      
      // check if it is fence0
      Cursor cursor = database.query("events", null, where, args, null, null, null);
      // At most one row matches; if the id is absent, fence and userFence stay -1 and the switch
      // falls to default.
      while (cursor.moveToNext())
      {
         fence = cursor.getInt(cursor.getColumnIndex("fence"));
         userFence = cursor.getInt(cursor.getColumnIndex("user_fence"));
      }
      cursor.close();
      
      switch (fence)
      {
      case 0:
         // fence0 => fence1
         ContentValues values = new ContentValues();
         values.put("fence", 1);
         
         // A user_fence of 1 skips the fence-1 stage: the row is deleted, yet 1 is still returned.
         if (userFence == 1)
         {
            // delete fence
            database.delete("events", where, args);
            fence = 1;
         }
         else
         {
            database.update("events", values, where, args);
            fence = 1;
         }
         break;
         
      case 1:
         // fence1 => leave event
         database.delete("events", where, args);
         fence = 2;
         break;
         
      default:
         break;
      }
      
      // delete lac event table
      database.delete("lac_map", where, args);

      // delete macs/bssids belonging to this event.
      database.execSQL(MAC_REMOVE_SQL, new Object[] { String.valueOf(event_id) });
      
      // remove region db
      String dbName = RegionDb.findDbName(context, event_id);
      // File.delete returns false rather than throwing when the file is absent.
      context.getDatabasePath(RegionDb.fileNameFor(dbName)).delete();
      
      return (fence);
   }

   /**
    * Open database.
    */
   public SQLiteDatabase openDatabase(){
      // getWritableDatabase creates the file and runs GeofenceDbHelper.onCreate on first use; the
      // result also goes into the field every other method reads.
      database = helper.getWritableDatabase();
      return database;
   }
   
   public ArrayList getAllEvents()
   {
      ArrayList regions = new ArrayList();
      
      // No filter: every row, whatever its fence, status or expiry.
      Cursor cursor = database.query("events", null, null, null, null, null, null);
      while(cursor.moveToNext()){
         double lat   = cursor.getDouble(cursor.getColumnIndex("lat"));
         double lng   = cursor.getDouble(cursor.getColumnIndex("lon"));
         int radius   = cursor.getInt(cursor.getColumnIndex("radius"));
         int fence    = cursor.getInt(cursor.getColumnIndex("fence"));
         String ident = cursor.getString(cursor.getColumnIndex("identify"));
         long starting_ts = cursor.getLong(cursor.getColumnIndex("starting_ts"));
         long expiring_ts  = cursor.getLong(cursor.getColumnIndex("expiring_ts"));
         int status   = cursor.getInt(cursor.getColumnIndex("status"));
         int userFence   = cursor.getInt(cursor.getColumnIndex("user_fence"));

         regions.add(new FenceRegion(lat, lng, radius, fence, ident, starting_ts, expiring_ts, status, userFence)); 
      }
      cursor.close();
      
      return (regions);
   }
   
   /**
    * delete event with its lac map entries and mac references.
    * 
    * @param id
    */
   public void deleteEvent(int id){
      String sql = String.format("%s=?", "event_id");
      String[] args = new String[]{ String.valueOf(id) };

      database.delete("events", sql, args);
      database.delete("lac_map", sql, args);
      // The update runs over every row of me; a list left empty keeps its row until
      // getEventIdsByMacs meets it and deletes it.
      database.execSQL(MAC_REMOVE_SQL, new Object[] { String.valueOf(id) });
   }

   /**
    * find next earliest starting_ts of which status is 0 and > current time.
    * 
    * @return the starting_ts, or -1 if none
    */
   public long getNextStartingTs()
   {
      long t = -1;
      // The times are written as quoted text, but starting_ts has INTEGER affinity, so SQLite
      // converts them and compares them as numbers.
      String stmStr = String.format("select MIN(%s) from %s where %s!='-1' AND %s>'%s' AND %s='%s'",
            "starting_ts", "events",
            "starting_ts", "starting_ts", System.currentTimeMillis(),
            "status", 0);
      SQLiteStatement ss = database.compileStatement(stmStr);
      try
      {
         t = ss.simpleQueryForLong();
      }
      catch (Exception e)
      {
         // keep -1
      }
      finally
      {
         ss.close();
      }

      // A zero result also becomes -1, the same as the catch above.
      return t == 0 ? -1 : t;
   }

   public HashSet getEventIdsByLid(int lid)
   {
      HashSet ids = new HashSet();

      // The lid is bound as a string; the INTEGER affinity of l converts it, so it matches the
      // stored integers.
      Cursor cursor = database.query("lac_map", null, "l=?", new String[] { Integer.toString(lid) }, null, null, null);
      int col_idx = cursor.getColumnIndex("event_id");

      // event_id is read as a string, since lac_map keeps it in a TEXT column.
      while(cursor.moveToNext())
         ids.add(cursor.getString(col_idx));

      cursor.close();
      return ids;
   }

   /**
    * remove all events whose expiring_ts is set and earlier than the current time.
    * 
    */
   public void deleteExpiredEvents()
   {
      long timestamp = System.currentTimeMillis();
      
      // Identify strings are collected first, then deleted by their hashCode, the id insertEvent
      // gave them.
      Cursor cursor = database.query("events", null, EXPIRED_WHERE, new String[] { String.valueOf(timestamp) }, null, null, null);
      
      HashSet identifies = new HashSet();
      // The HashSet drops repeated identifies, so each id is deleted once.
      while(cursor.moveToNext())
         identifies.add(cursor.getString(cursor.getColumnIndex("identify")));
      cursor.close();
      
      // Every row removed from events, lac_map and me shares one transaction, so one failure rolls
      // back the whole sweep.
      database.beginTransaction();
      try
      {
         for(Object ident : identifies)
            deleteEvent(((String)ident).hashCode());
         
         database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
         // ignored; the transaction is rolled back
      }
      finally
      {
         database.endTransaction();
      }
   }

   /**
    * count the number of lid in this database.
    * 
    */
   public long countLids()
   {
      // Throws if lac_map can't be read, which resetDatabase uses as its probe.
      SQLiteStatement s = database.compileStatement("select count(*) from lac_map");
      long cnt = s.simpleQueryForLong();
      s.close();
      return cnt;
   }

   /**
    * Get region whose status is 0 and whose starting time is reached
    * 
    * @return at most one such region.
    */
   public ArrayList getNextPendingEvent()
   {
      ArrayList regions = new ArrayList();

      // Limit "1" with no ORDER BY: when several rows are due, SQLite decides which one comes
      // back.
      Cursor cursor = database.query("events", null, PENDING_WHERE, new String[] { String.valueOf(0), String.valueOf(System.currentTimeMillis()) }, null, null, null, "1");
      while(cursor.moveToNext()){
         double lat   = cursor.getDouble(cursor.getColumnIndex("lat"));
         double lng   = cursor.getDouble(cursor.getColumnIndex("lon"));
         int radius   = cursor.getInt(cursor.getColumnIndex("radius"));
         int fence    = cursor.getInt(cursor.getColumnIndex("fence"));
         String ident = cursor.getString(cursor.getColumnIndex("identify"));
         long starting_ts = cursor.getLong(cursor.getColumnIndex("starting_ts"));
         long expiring_ts  = cursor.getLong(cursor.getColumnIndex("expiring_ts"));
         int status   = cursor.getInt(cursor.getColumnIndex("status"));
         int userFence   = cursor.getInt(cursor.getColumnIndex("user_fence"));

         regions.add(new FenceRegion(lat, lng, radius, fence, ident, starting_ts, expiring_ts, status, userFence)); 
      }
      cursor.close();

      return regions;
   }
   
   /**
    * Get region whose status is 2
    * 
    * @return at most one such region.
    */
   public ArrayList getRegisteredEvents()
   {
      ArrayList regions = new ArrayList();

      // Binds status 2, with the same limit of one row and no ordering.
      Cursor cursor = database.query("events", null, STATUS_WHERE, new String[] { String.valueOf(2) }, null, null, null, "1");
      while(cursor.moveToNext()){
         double lat   = cursor.getDouble(cursor.getColumnIndex("lat"));
         double lng   = cursor.getDouble(cursor.getColumnIndex("lon"));
         int radius   = cursor.getInt(cursor.getColumnIndex("radius"));
         int fence    = cursor.getInt(cursor.getColumnIndex("fence"));
         String ident = cursor.getString(cursor.getColumnIndex("identify"));
         long starting_ts = cursor.getLong(cursor.getColumnIndex("starting_ts"));
         long expiring_ts  = cursor.getLong(cursor.getColumnIndex("expiring_ts"));
         int status   = cursor.getInt(cursor.getColumnIndex("status"));
         int userFence   = cursor.getInt(cursor.getColumnIndex("user_fence"));

         regions.add(new FenceRegion(lat, lng, radius, fence, ident, starting_ts, expiring_ts, status, userFence)); 
      }
      cursor.close();

      return regions;
   }
}
