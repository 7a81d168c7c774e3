/*
 * Describes one target beacon by UUID, major and minor, with a radius class for signal strength, a
 * tag, an identifier and an optional time window. It round-trips through JSON with getJsonString
 * and setJson, which BeaconStorage uses to persist it, and getKey yields the key BeaconManager
 * uses to match scan results. A value of -1 or null marks an unset field.
 */
package com.pririria.ble;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconInfo {
  private String uuid = null;
  private int major = -1;
  private int minor = -1;
  private int radius = -1;
  private int tag = -1;
  private String identify = null;
  private long startTs = -1;
  private long endTs = -1;
  
  /**
   * Malformed JSON leaves every field at its default because setJson swallows the exception.
   */
  public BeaconInfo(String jsonString) {
    this.setJson(jsonString);
  }
  
  public BeaconInfo(String identity, String uuid, int major, int minor, int radius, int tag) {
    this.identify = identity;
    // Upper-casing matches the uppercase hex UUID that ScanRecord builds, so keys compare equal.
    this.uuid = uuid.toUpperCase();
    this.major = major;
    this.minor = minor;
    this.radius = radius;
    this.tag = tag;
  }
  
  /**
   * Must match the format built in BeaconManager.onCatchBeaconRecord; for UUID U, major 1 and
   * minor 2 it is "U,1,2".
   */
  String getKey() {
    return String.format("%s,%d,%d", uuid, major, minor);
  }
  
  String toLogString() {
    return String.format("%s,%s,%d,%d,%d", identify, uuid, major, minor, tag);
  }
  
  /**
   * The radius picks the weakest accepted signal: 50 needs above -90 dBm, 20 above -80, 10 above
   * -70, 1 above -60; any other radius, including -1, accepts every reading. Example: radius 10
   * with rssi -75 returns false.
   */
  public boolean checkRssi(int rssi) {
    switch (radius) {
      case 50:
        if (rssi <= -90) {
          return false;
        }
        break;
      case 20:
        if (rssi <= -80) {
          return false;
        }
        break;
      case 10:
        if (rssi <= -70) {
          return false;
        }
        break;
      case 1:
        if (rssi <= -60) {
          return false;
        }
        break;
    }
    
    return true;
  }
  
  public long getEndTs() {
    return this.endTs;
  }

  public String getIdentify() {
    return this.identify;
  }
  
  /**
   * The key names, notably start_ts and end_ts, must match those read in setJson.
   */
  public String getJsonString() {
    JSONObject object = new JSONObject();
    try {
      object.put("uuid", this.uuid);
      object.put("major", this.major);
      object.put("minor", this.minor);
      object.put("radius", this.radius);
      object.put("tag", this.tag);
      object.put("identify", this.identify);
      object.put("start_ts", this.startTs);
      object.put("end_ts", this.endTs);
    } catch (Exception e) {
    }
    
    return object.toString();
  }
  
  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public long getStartTs() {
    return startTs;
  }

  public int getTag() {
    return tag;
  }
  
  public String getUuid() {
    return uuid;
  }

  /**
   * With startTs at -1 the beacon counts as valid whatever endTs holds; otherwise the current
   * epoch millisecond time must lie strictly after startTs and strictly before endTs.
   */
  public boolean isVaild() {
    long currentTs = System.currentTimeMillis();
    if( startTs != -1 && currentTs <= startTs)
      return false;
    
    if( startTs != -1 && currentTs >= endTs)
      return false;
    
    return true;
  }
  
  public void setEndTs(long endTs) {
    this.endTs = endTs;
  }

  /**
   * Missing keys fall back to -1 or null, the same defaults the fields start with.
   */
  public void setJson(String jsonString) {
    try {
      JSONObject payload = new JSONObject(jsonString);
      
      this.uuid = payload.optString("uuid", null);
      this.major = payload.optInt("major", -1);
      this.minor = payload.optInt("minor", -1);
      this.radius = payload.optInt("radius", -1);
      this.tag = payload.optInt("tag", -1);
      this.identify = payload.optString("identify", null);
      this.startTs = payload.optLong("start_ts", -1);
      this.endTs = payload.optLong("end_ts", -1);
    } catch (JSONException e) {
    }
  }
  
  public void setStartTs(long startTs) {
    this.startTs = startTs;
  }
}
