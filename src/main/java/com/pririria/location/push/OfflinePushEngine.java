/*
 * Matches the device's current cell, or else its Wi-Fi access point, against a downloaded database
 * of push events and fires the events that are due. start creates a worker HandlerThread,
 * registers with the cell engine or the Wi-Fi engine, posts a scan and sets a repeating
 * CHECK_ALIVE alarm. Cell and Wi-Fi updates are posted to that worker. For a cell, processCell
 * reads the LAC's event ids from v2_push.db, cached per LAC, and handleEventIds fires the active
 * ones, deletes the fired and expired ones, and sets an alarm for the earliest future event. The
 * ids of fired events build up in a "feedback" JSON array in shared preferences, which
 * sendFeedback uploads to feedbackUrl.
 */
package com.pririria.location.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.engine.OnCellinfoChangeListener;
import com.pririria.engine.OnWifiChangeListener;
import com.pririria.engine.Wifiinfo;
import com.pririria.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflinePushEngine implements OnCellinfoChangeListener, OnWifiChangeListener
{
  /**
   * Read and set only under lock, so at most one downloadDatabase call downloads at a time.
   */
  private volatile Boolean downloadInProgress = Boolean.valueOf(false);
  /**
   * 取得event_id後向server發送的通知回覆
   */
  private String feedbackUrl;
  private final Object lock = new Object();
  /**
   * 回調函數
   */
  HxPushEngineListener listener;
  /**
   * The offpush_check URL that the cell and Wi-Fi requests go to.
   */
  private String checkUrl;
  Context context;
  private AlarmManager alarmManager;
  /**
   * database的最后更新時間
   */
  long pushTimestamp = -1L;
  /**
   * Maps a LAC to a map from cell id to comma-separated event ids, as returned by getEventsByLid;
   * buildIdList reads the cell's key and key -1.
   */
  HashMap cellPushMaps = new HashMap();
  /**
   * Maps a LAC to the time its data was stored. hasCellData tests only for presence, so once a LAC
   * is stored, even with a null map, processCell does not load it again.
   */
  HashMap cellPushTimes = new HashMap();
  /**
   * Maps an event id to the CachedEvent read from the database; the entry is dropped whenever that
   * event is deleted.
   */
  private HashMap recordCache = new HashMap();
  Handler handler;
  private HandlerThread workerThread;
  int cellId = -1;
  int lac = -1;
  int mcc = -1;
  int mnc = -1;
  /**
   * The access point sent in Wi-Fi requests; while it is null, requestWifiEvents sends nothing.
   */
  String firstWifiMac = null;
  boolean running = false;
  /**
   * Set while an upload is outstanding; sendFeedback does nothing while it is true.
   */
  volatile boolean feedbackPending = false;
  /**
   * A single thread, so triggered events run one at a time in the order they were scheduled.
   */
  final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  /**
   * sendFeedback does not post a body equal to this one.
   */
  String lastFeedbackJson = null;
  /**
   * The start time in milliseconds of the earliest event that is not yet active, or 0 when there
   * is none.
   */
  private long earliestBegin = 0L;
  long lastDayIndex = 0L;
  static final byte[] apiKey = "YOUR_USER:YOUR_API_KEY".getBytes();
  final Runnable cellCheckTask = new CellCheckTask(this);
  private final Runnable scanTask = new ScanTask(this);
  /**
   * The last result of refreshCellState; a change switches between the cell and Wi-Fi listeners.
   */
  private boolean cellValid = false;
  /**
   * The Basic Authorization header sent by downloadFile: apiKey encoded with Base64 flags 0 and
   * trimmed.
   */
  static final String authHeader = "Basic " + Base64.encodeToString(apiKey, 0).trim();

  public OfflinePushEngine(Context context, HxPushEngineListener listener, String checkUrl, String feedbackUrl)
  {
    this.context = context;
    this.listener = listener;
    this.checkUrl = checkUrl;
    this.feedbackUrl = feedbackUrl;
    this.alarmManager = ((AlarmManager)this.context.getSystemService("alarm"));
  }

  /**
   * Returns the LAC-wide ids, then "," and the cell's ids, or null when the LAC has no map. With
   * key -1 "12,15" and the cell "20" the result is "12,15,20"; with only the cell's ids it is
   * ",20", whose empty piece handleEventIds skips; with neither it is "", which processCell skips.
   */
  private synchronized String buildIdList(int lac, int cellId)
  {
    String idlist = null;
    HashMap localHashMap = (HashMap)this.cellPushMaps.get(lac);
    if (localHashMap != null)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      String lacIds = (String)localHashMap.get(Integer.valueOf(-1));
      idlist = (String)localHashMap.get(Integer.valueOf(cellId));
      if (lacIds != null)
        localStringBuilder.append(lacIds);
      if (idlist != null)
        localStringBuilder.append(",").append(idlist);
      idlist = localStringBuilder.toString();
    }
    return idlist;
  }

  private synchronized void storeCellData(int lac, HashMap map)
  {
    this.cellPushMaps.put(Integer.valueOf(lac), map);
    this.cellPushTimes.put(Integer.valueOf(lac), Long.valueOf(System.currentTimeMillis()));
  }

  /**
   * Acts only while running. It first removes this engine from both sources, then registers with
   * one of them; with a cell, it also copies that cell's MCC, MNC, LAC and id into the fields.
   */
  private void switchListeners(boolean hasCell)
  {
    if (this.running)
    {
      HxCellEngine.getInstance(this.context).removeListener(this);
      HxWifiEngine.getInstance(this.context).removeListener(this);
      if (hasCell)
      {
        HxCellEngine.getInstance(this.context).registerListener(this);
        Cellinfo localCellinfo = HxCellEngine.getInstance(this.context).getVaildCellifo();
        this.mcc = localCellinfo.getMcc();
        this.mnc = localCellinfo.getMnc();
        this.lac = localCellinfo.getLac();
        this.cellId = localCellinfo.getCellID();
      }
      else
      {
        HxWifiEngine.getInstance(this.context).registerListener(this, 120000);
      }
    }
  }

  /**
   * Handles each id in turn. An id already in the feedback is deleted. An active event is
   * recorded, fired and deleted. An expired event is deleted. Any other event can become the next
   * alarm time. The whole method holds both this object and PushDatabase.LOCK.
   */
  synchronized void handleEventIds(String eventIds)
  {
    int alarmNeeded = 0;
    int eventsRemoved = 0;
    // A past earliestBegin has already served its alarm, so it is reset to let this pass choose a
    // new minimum.
    if (this.earliestBegin < System.currentTimeMillis())
      this.earliestBegin = 0L;
    synchronized (PushDatabase.LOCK)
    {
      try
      {
        File localFile = this.context.getDatabasePath("v2_push.db");
        if (!localFile.exists())
          return;
        PushDatabase localPushDatabase = new PushDatabase(this.context);
        localPushDatabase.open();
        for (String eventId : eventIds.split(","))
          if (eventId != null)
          {
            if (eventId.equals(""))
              continue;
            // An id that was already reported must not fire again, so its stale row is only
            // deleted.
            if (containsFeedback(eventId))
            {
              localPushDatabase.deleteEvent(eventId);
              this.recordCache.remove(eventId);
              eventsRemoved = 1;
            }
            else
            {
              CachedEvent localCachedEvent = (CachedEvent)this.recordCache.get(eventId);
              if (localCachedEvent == null)
              {
                localCachedEvent = localPushDatabase.getEvent(eventId);
                this.recordCache.put(eventId, localCachedEvent);
              }
              if (localCachedEvent != null)
              {
                if (localCachedEvent.isActive())
                {
                  String activeEvent = eventId;
                  // Recorded before it is scheduled, so a later pass finds it in the feedback even
                  // if the task has not run yet.
                  appendFeedback(activeEvent);
                  this.scheduler.schedule(new EventTriggerTask(this, this.listener, activeEvent, localCachedEvent.json), 0L, TimeUnit.SECONDS);
                  this.recordCache.remove(activeEvent);
                  localPushDatabase.deleteEvent(activeEvent);
                  eventsRemoved = 1;
                }
                else
                {
                  if (localCachedEvent.isExpired())
                  {
                    this.recordCache.remove(eventId);
                    localPushDatabase.deleteEvent(eventId);
                    eventsRemoved = 1;
                    continue;
                  }
                  // Keeps the smallest start time: with begins 9000 then 7000, 9000 is taken first
                  // and 7000 replaces it; 9500 after that is skipped.
                  if ((this.earliestBegin != 0L) && (localCachedEvent.beginMillis >= this.earliestBegin))
                    continue;
                  this.earliestBegin = localCachedEvent.beginMillis;
                  alarmNeeded = 1;
                }
              }
            }
          }
        localPushDatabase.close();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        // A failure reading the database drops the "push" preference, db.zip and v2_push.db.
        clearPushState();
      }
    }
    if (alarmNeeded != 0)
    {
      // Fires 5 seconds after the earliest start, which is also sent as the "CkeckMinTs" extra;
      // setting an equal PendingIntent again replaces the earlier alarm.
      long checkAt = this.earliestBegin + 5000L;
      Intent localIntent = new Intent(this.context, PushReceive.class);
      localIntent.setAction("com.pririria.location.push.action.CHECK_EVENT");
      localIntent.putExtra("CkeckMinTs", checkAt);
      PendingIntent localPendingIntent = PendingIntent.getBroadcast(this.context, 0, localIntent, PendingIntent.FLAG_ONE_SHOT);
      this.alarmManager.set(AlarmManager.RTC_WAKEUP, checkAt, localPendingIntent);
    }
    if (eventsRemoved != 0)
    {
      // After deletions, reloads the current LAC's ids (updateCellData runs processCell again) and
      // uploads the feedback.
      if (refreshCellState())
        updateCellData(this.lac);
      sendFeedback();
    }
  }

  /**
   * Writes each zip entry to the database path, first deleting any existing file; returns true
   * once the zip has been read to the end without an I/O error.
   */
  private boolean extractDatabase(String zipName, String dbName)
  {
    boolean extracted = false;
    try
    {
      FileInputStream localFileInputStream = this.context.openFileInput(zipName);
      ZipInputStream localZipInputStream = new ZipInputStream(new BufferedInputStream(localFileInputStream));
      ZipEntry localZipEntry;
      while ((localZipEntry = localZipInputStream.getNextEntry()) != null)
      {
        File localFile1 = this.context.getDatabasePath(dbName);
        localFile1.getParentFile().mkdirs();
        if (localFile1.exists())
          localFile1.delete();
        if (localZipEntry.isDirectory())
        {
          localFile1.mkdirs();
          continue;
        }
        byte[] arrayOfByte = new byte[4096];
        FileOutputStream localFileOutputStream = new FileOutputStream(localFile1);
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(localFileOutputStream, 4096);
        int count;
        while ((count = localZipInputStream.read(arrayOfByte, 0, 4096)) != -1)
          localBufferedOutputStream.write(arrayOfByte, 0, count);
        localBufferedOutputStream.flush();
        localBufferedOutputStream.close();
      }
      localZipInputStream.close();
      extracted = true;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localFileNotFoundException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return extracted;
  }

  private synchronized void appendFeedback(String eventId)
  {
    // Feedback is stored as a JSON array string; text that does not parse is written back
    // unchanged.
    String feedback = loadFeedback();
    try
    {
      JSONArray localJSONArray = new JSONArray(feedback);
      localJSONArray.put(eventId);
      feedback = localJSONArray.toString();
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    // commit writes synchronously, so a containsFeedback call right after it already sees the id.
    this.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().putString("feedback", feedback).commit();
  }

  private synchronized boolean hasCellData(int lac)
  {
    boolean flag = false;
    if (this.cellPushTimes.get(Integer.valueOf(lac)) != null)
      flag = true;
    return flag;
  }

  final void scanWifi()
  {
    HxWifiEngine.getInstance(this.context).scan();
  }

  private boolean containsFeedback(String eventId)
  {
    boolean found= false;
    String feedback = loadFeedback();
    try
    {
      JSONArray localJSONArray = new JSONArray(feedback);
      for (int i = 0; i < localJSONArray.length(); i++)
        if (localJSONArray.getString(i).equals(eventId))
        {
          found = true;
          break;
        }
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    return found;
  }

  /**
   * Reads cellId and lac once, so that an update arriving meanwhile cannot mix two cells. For an
   * unknown LAC, updateCellData stores its data and calls back here, and the LAC is then found.
   */
  final void processCell()
  {
    int currentCellId = this.cellId;
    int currentLac = this.lac;
    if (hasCellData(currentLac))
    {
      String ids = buildIdList(currentLac, currentCellId);
      if ((ids != null) && (!"".equals(ids)))
        handleEventIds(ids);
    }
    else
    {
      updateCellData(currentLac);
    }
  }

  /**
   * Reports whether the cell engine has a valid cell, and switches listeners only when that answer
   * changes.
   */
  final boolean refreshCellState()
  {
    boolean hasCell = false;
    if (HxCellEngine.getInstance(this.context).getVaildCellifo() != null)
      hasCell = true;
    if (hasCell != this.cellValid)
    {
      this.cellValid = hasCell;
      switchListeners(hasCell);
    }
    return hasCell;
  }

  /**
   * Captures lac so that the callback stores its answer under the LAC that was requested, even if
   * the cell changes first; handler exists only after start.
   */
  final synchronized void requestCellEvents()
  {
    sendFeedback();
    int lac = this.lac;
    PushRequest localPushRequest = new PushRequest(this.checkUrl, 1, String.valueOf(this.mcc), String.valueOf(this.mnc), String.valueOf(lac));
    localPushRequest.setCallback(new CellQueryCallback(this, lac));
    this.handler.post(localPushRequest);
  }

  /**
   * Skips the upload and clears feedbackPending when the array is empty or when the body equals
   * the last one.
   */
  private void sendFeedback()
  {
    if (!this.feedbackPending)
    {
      this.feedbackPending = true;
      JSONObject localJSONObject = new JSONObject();
      try
      {
        JSONArray localJSONArray = new JSONArray(loadFeedback());
        if (localJSONArray.length() == 0)
        {
          this.feedbackPending = false;
          return;
        }
        localJSONObject.put("mid_json", localJSONArray);
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
      String feedbackJson = localJSONObject.toString();
      if ((this.lastFeedbackJson != null) && (this.lastFeedbackJson.equals(feedbackJson)))
      {
        this.feedbackPending = false;
      }
      else
      {
        this.handler.post(new MidUploadRequest(new FeedbackUploadCallback(this, feedbackJson), this.feedbackUrl, feedbackJson));
      }
    }
  }

  private synchronized String loadFeedback()
  {
    return this.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).getString("feedback", "[]");
  }

  /**
   * Removes any pending cellCheckTask before posting request type 2 for the current LAC.
   */
  final synchronized void reportCellEvents()
  {
    this.handler.removeCallbacks(this.cellCheckTask);
    int lac = this.lac;
    PushRequest localPushRequest = new PushRequest(this.checkUrl, 2, String.valueOf(this.mcc), String.valueOf(this.mnc), String.valueOf(lac));
    localPushRequest.setCallback(new CellSyncCallback(this, lac));
    this.handler.post(localPushRequest);
  }

  final boolean restoreDatabase()
  {
    return extractDatabase("db.zip", "v2_push.db");
  }

  /**
   * Drops the "push" preference and deletes both db.zip and v2_push.db, so the next read finds no
   * database.
   */
  final synchronized void clearPushState()
  {
    this.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().remove("push").commit();
    this.context.getFileStreamPath("db.zip").delete();
    this.context.getDatabasePath("v2_push.db").delete();
  }

  final synchronized void requestWifiEvents()
  {
    sendFeedback();
    String mac = this.firstWifiMac;
    if (mac != null)
    {
      PushRequest localPushRequest = new PushRequest(this.checkUrl, 1, mac);
      localPushRequest.setCallback(new WifiQueryCallback(this, localPushRequest));
      this.handler.post(localPushRequest);
    }
  }

  /**
   * Like reportCellEvents, but keyed by firstWifiMac.
   */
  final synchronized void reportWifiEvents()
  {
    this.handler.removeCallbacks(this.cellCheckTask);
    String mac = this.firstWifiMac;
    PushRequest localPushRequest = new PushRequest(this.checkUrl, 2, mac);
    localPushRequest.setCallback(new WifiSyncCallback(this, localPushRequest));
    this.handler.post(localPushRequest);
  }

  /**
   * Uses the cell path while a valid cell exists, and otherwise asks for a Wi-Fi scan.
   */
  synchronized void refreshAndProcess()
  {
    if (this.running)
    {
      if (refreshCellState())
        processCell();
      else
        scanWifi();
    }
  }

  /**
   * Stores even a null map, which marks the LAC as loaded, then processes the current cell.
   */
  protected synchronized void updateCellData(int lac)
  {
    storeCellData(lac, loadCellData(lac));
    processCell();
  }

  /**
   * Removing the pending scan first keeps at most one scanTask queued, due after the newest delay.
   */
  public void scheduleScan(long delay)
  {
    synchronized (this.scanTask)
    {
      this.handler.removeCallbacks(this.scanTask);
      this.handler.postDelayed(this.scanTask, delay);
    }
  }

  /**
   * Downloads into temp_db.zip and replaces db.zip only on success, under PushDatabase.LOCK; a
   * call made while another download runs returns false at once.
   */
  protected boolean downloadDatabase(String urlString)
  {
    boolean downloaded = false;
    synchronized (this.lock)
    {
      if (this.downloadInProgress.booleanValue())
        return downloaded;
      this.downloadInProgress = Boolean.valueOf(true);
    }
    downloaded = downloadFile(urlString, "temp_db.zip");
    File localFile1;
    synchronized (PushDatabase.LOCK)
    {
      localFile1 = this.context.getFileStreamPath("db.zip");
      if (downloaded)
      {
        localFile1.delete();
        context.getFileStreamPath("temp_db.zip").renameTo(localFile1);
      }
    }
    synchronized (this.lock)
    {
      this.downloadInProgress = Boolean.valueOf(false);
    }
    return downloaded;
  }

  /**
   * Succeeds only when the bytes written equal the Content-Length, e.g. 1900 bytes against a
   * length of 2048 deletes the file and returns false.
   */
  protected boolean downloadFile(String urlString, String fileName)
  {
    boolean complete= false;
    try
    {
      URL localURL = new URL(urlString);
      URLConnection localURLConnection = localURL.openConnection();
      localURLConnection.setRequestProperty("Authorization", authHeader);
      localURLConnection.connect();
      InputStream localInputStream = localURLConnection.getInputStream();
      if ((localInputStream == null) || (localInputStream.equals("")))
        throw new RuntimeException("Inputstream is null");
      File localFile = this.context.getFileStreamPath(fileName);
      FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
      byte[] arrayOfByte = new byte[1024];
      int count;
      while ((count = localInputStream.read(arrayOfByte)) > 0)
        localFileOutputStream.write(arrayOfByte, 0, count);
      localFileOutputStream.flush();
      localFileOutputStream.close();
      localInputStream.close();
      if (localFile.length() == localURLConnection.getContentLength())
        complete = true;
      else
        localFile.delete();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return complete;
  }

  /**
   * Returns null when v2_push.db is missing; on any error it clears the push state and returns an
   * empty map.
   */
  protected HashMap loadCellData(int lac)
  {
    HashMap map=null;
    synchronized (PushDatabase.LOCK)
    {
      try
      {
        File localFile = this.context.getDatabasePath("v2_push.db");
        if (!localFile.exists())
          return map;
        PushDatabase localPushDatabase = new PushDatabase(this.context);
        localPushDatabase.open();
        map = localPushDatabase.getEventsByLid(lac);
        localPushDatabase.close();
      }
      catch (Exception localException)
      {
        clearPushState();
        localException.printStackTrace();
        map = new HashMap();
      }
    }
    return map;
  }

  public synchronized void start()
  {
    if (!this.running)
    {
      this.running = true;
      this.workerThread = new HandlerThread(getClass().getPackage() + "EsAdLocusOffPushEngine");
      this.workerThread.start();
      this.handler = new Handler(this.workerThread.getLooper());
      // cellValid starts false, so a valid cell makes refreshCellState register the cell listener;
      // otherwise Wi-Fi is registered here.
      if (!refreshCellState())
        HxWifiEngine.getInstance(this.context).registerListener(this, 120000);
      scheduleScan(0L);
      Intent localIntent = new Intent(this.context, PushReceive.class);
      localIntent.setAction("com.pririria.location.push.action.CHECK_ALIVE");
      PendingIntent localPendingIntent = PendingIntent.getBroadcast(this.context, 0, localIntent, 0);
      this.alarmManager.cancel(localPendingIntent);
      // Cancels any earlier alarm, then repeats every fifteen minutes starting 5 seconds from now.
      this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L, AlarmManager.INTERVAL_FIFTEEN_MINUTES, localPendingIntent);
    }
  }

  /**
   * Also resets pushTimestamp and deletes the database files, so the next start begins without a
   * database.
   */
  public synchronized void stop()
  {
    if (this.running)
    {
      HxCellEngine.getInstance(this.context).removeListener(this);
      HxWifiEngine.getInstance(this.context).removeListener(this);
      this.handler.removeCallbacks(this.cellCheckTask);
      // Ends the worker thread; its handler is not usable again until start creates a new one.
      this.workerThread.getLooper().quit();
      Intent localIntent = new Intent(this.context, PushReceive.class);
      localIntent.setAction("com.pririria.location.push.action.CHECK_ALIVE");
      PendingIntent localPendingIntent = PendingIntent.getBroadcast(this.context, 0, localIntent, 0);
      this.alarmManager.cancel(localPendingIntent);
      this.pushTimestamp = -1L;
      clearPushState();
      this.cellValid = false;
      this.running = false;
    }
  }

  /**
   * Neighbouring cells forwarded by the cell engine arrive here too; valid ones are posted to the
   * worker like the serving cell.
   */
  @Override
  public void onCellinfoChange(Cellinfo cellinfo)
  {
    if ((cellinfo != null) && (cellinfo.isValid()))
    {
      this.handler.post(new CellInfoUpdateTask(this, cellinfo));
    }
  }

  /**
   * Posted to the worker thread, so Wi-Fi results are handled in order with the cell updates.
   */
  @Override
  public void onWifiInfoChange(Wifiinfo[] wifiInfos)
  {
    if (wifiInfos != null)
    {
      this.handler.post(new WifiInfoUpdateTask(this, wifiInfos));
    }
  }
}
