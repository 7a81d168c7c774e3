/*
 * Holds one position: latitude and longitude in degrees, horizontal uncertainty, altitude, speed,
 * bearing, a source type code and a timestamp. Constructors accept degrees or micro-degrees (E6),
 * check the range, mark the object valid and stamp the current time; out-of-range input throws
 * IllegalArgumentException. Distance and bearing go through android.location.Location with only
 * latitude and longitude copied, and getAddress asks Geocoder. getType reports the codes 16, 32,
 * 128, 256, 512 and 2048 as TYPE_NETWORK.
 */
package com.pririria.engine;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class HxLocation {
  public static final int TYPE_GOOGLE = 8;
  public static final int TYPE_UNKNOW = 268435456;
  public static final int TYPE_NETWORK = 2;
  public static final int TYPE_SATELLITE = 1;
  /**
   * Every constructor overwrites this default.
   */
  protected int type = TYPE_SATELLITE;
  protected boolean valid = false;
  protected double latitude;
  protected double longitude;
  protected int hUncertainty = 0; // meters
  protected long timestamp;
  protected boolean hasSpeed = false;
  /**
   * -1 is the no-speed value that constructors pass when they get none.
   */
  protected float speed = -1.0f;
  protected double altitude;
  protected float bearing = 0f;

  /**
   * Speed given here is stored directly, so hasSpeed stays false until setSpeed is called.
   */
  public HxLocation(double lat, double lng, int hu, double alt, float spd) {
    this.initFromDoubles(lat, lng, alt, hu, spd, TYPE_SATELLITE);
  }

  /**
   * Only a position: altitude and uncertainty 0, speed -1, type TYPE_UNKNOW.
   */
  public HxLocation(int latE6, int lonE6) {
    this.initFromE6(latE6, lonE6, 0, 0, -1, TYPE_UNKNOW);
  }

  public HxLocation(double lat, double lng, int hu, double alt, int type) {
    this.initFromDoubles(lat, lng, alt, hu, -1, type);
  }

  /**
   * The type of the last argument picks the overload: new HxLocation(a, b, c, d, 5) sets type 5,
   * while 5f sets speed 5.0 with TYPE_UNKNOW.
   */
  public HxLocation(int latE6, int lonE6, int alt, int hu, float spd) {
    this.initFromE6(latE6, lonE6, alt, hu, spd, TYPE_UNKNOW);
  }

  public HxLocation(int latE6, int lonE6, int alt, int hu, int type) {
    this.initFromE6(latE6, lonE6, alt, hu, -1, type);
  }

  private void initFromDoubles(double lat, double lng, double alt, int hu,
      float spd, int type) {
    this.latitude = lat;
    this.longitude = lng;
    // The check uses truncated E6 values, so 90.0000009 becomes 90000000 and passes; a failure
    // throws before valid is set.
    validateCoordinates(getLatitudeE6(), getLongitudeE6(), "Invalid value");
    this.valid = true;
    this.altitude = alt;
    this.speed = spd;
    this.type = type;
    this.hUncertainty = hu;
    this.timestamp = System.currentTimeMillis();
  }

  private void initFromE6(int latE6, int lonE6, int alt, int hu, float spd,
      int type) {
    this.validateCoordinates(latE6, lonE6, "Invalid value");
    this.valid = true;
    // Example: 25033964 becomes 25.033964 degrees.
    this.latitude = (double)latE6 / 1E6;
    this.longitude = (double)lonE6 / 1E6;
    this.altitude = alt;
    this.speed = spd;
    this.type = type;
    this.hUncertainty = hu;
    this.timestamp = System.currentTimeMillis();
  }

  private void validateCoordinates(int latE6, int lonE6,
      String illegalArgExMessageBase) {
    // Latitude may be -90 to 90 inclusive; longitude may be -180 inclusive up to but not including
    // 180, so 180000000 is rejected.
    if ((latE6 < -90e6) || (latE6 > 90e6) || (lonE6 < -180e6)
        || (lonE6 >= 180e6)) {
      throw new IllegalArgumentException(illegalArgExMessageBase
          + ":" + latE6 + "," + lonE6);
    }
  }

  protected boolean isWifiType() {
    return this.type == 512 || this.type == 256 || this.type == 2048;
  }

  protected boolean isCellType() {
    return this.type == 128 || this.type == 32 || this.type == 16;
  }

  public float bearingTo(HxLocation dest) {
    Location s1 = new Location(LocationManager.GPS_PROVIDER);
    Location s2 = new Location(LocationManager.GPS_PROVIDER);
    s1.setLatitude(getLatitude());
    s1.setLongitude(getLongitude());
    s2.setLatitude(dest.getLatitude());
    s2.setLongitude(dest.getLongitude());
    return s1.bearingTo(s2);
  }

  public float distanceTo(HxLocation anotherLocation) {
    Location s1 = new Location(LocationManager.GPS_PROVIDER);
    Location s2 = new Location(LocationManager.GPS_PROVIDER);
    s1.setLatitude(getLatitude());
    s1.setLongitude(getLongitude());
    s2.setLatitude(anotherLocation.getLatitude());
    s2.setLongitude(anotherLocation.getLongitude());
    return s1.distanceTo(s2);
  }

  /**
   * Equal when the truncated micro-degree values match exactly, e.g. 25.0000001 and 25.0000009
   * both give 25000000; type, altitude and time are ignored.
   */
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj instanceof HxLocation) {
      HxLocation other = (HxLocation)obj;
      if (other != null) {
        int latDiff = Math.abs(other.getLatitudeE6() - getLatitudeE6());
        int lngDiff = Math.abs(other.getLongitudeE6() - getLongitudeE6());
        if ((latDiff < 1) && (lngDiff < 1)) {
          ret = true;
        }
      }
    }
    return ret;
  }

  public String getAddress(Context context) {
    String ret = null;
    // Geocoder.getFromLocation blocks during the lookup; only the first line of the first address
    // is returned, and no result or an IOException yields null.
    Geocoder geocoder = new Geocoder(context, Locale.TAIWAN);
    try {
      List<android.location.Address> addresses = geocoder
          .getFromLocation(getLatitude(), getLongitude(), 1);
      if ((addresses != null) && (addresses.size() > 0)) {
        android.location.Address address = addresses.get(0);
        ret = address.getAddressLine(0);
      } else {
        ret = null;
      }
    } catch (IOException ex) {
      ret = null;
    }
    return ret;
  }

  /**
   * Milliseconds since timestamp, which setTimespan can move.
   */
  public long getAge() {
    return System.currentTimeMillis() - this.timestamp;
  }

  public double getAltitude() {
    return altitude;
  }

  public float getBearing() {
    return this.bearing;
  }

  public int getHUncertainty() {
    return hUncertainty;
  }

  public double getLatitude() {
    return this.latitude;
  }

  /**
   * The cast truncates toward zero: -25.0339649 gives -25033964.
   */
  public int getLatitudeE6() {
    return (int)(latitude * 1E6);
  }

  public double getLongitude() {
    return this.longitude;
  }

  public int getLongitudeE6() {
    return (int)(longitude * 1E6);
  }

  /**
   * Codes 64 and 1024 get a family name here but are not in isCellType or isWifiType, so getType
   * returns them as they are.
   */
  public String getNormalTypeName() {
    String string = "UNKNOWN";
    switch (type) {
      case TYPE_SATELLITE:
        string = "GPS";
        break;
      case TYPE_GOOGLE:
        string = "Google";
        break;
      case TYPE_NETWORK:
        string = "MobileLocus";
        break;
      case 16:
      case 32:
      case 64:
      case 128:
        string = "Cell";
        break;
      case 256:
      case 512:
      case 1024:
      case 2048:
        string = "WiFi";
        break;
    }
    return string;
  }

  public float getSpeed() {
    return speed;
  }

  public long getTimeSpan() {
    return this.timestamp;
  }

  public int getType() {
    int ret;
    if (this.isCellType() || this.isWifiType()) {
      ret = TYPE_NETWORK;
    } else {
      ret = this.type;
    }
    return ret;
  }

  /**
   * A bearing of exactly 0 counts as no bearing.
   */
  public boolean hasBearing() {
    return this.bearing != 0.0;
  }

  public boolean hasSpeed() {
    return hasSpeed;
  }

  public boolean isValid() {
    return valid;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public void setBearing(float bearing) {
    this.bearing = bearing;
  }

  /**
   * No range check, and valid and timestamp stay as they were.
   */
  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * A speed of 0 or below is still stored but reports hasSpeed false.
   */
  public void setSpeed(float speed) {
    if (speed > 0) {
      hasSpeed = true;
    } else {
      hasSpeed = false;
    }
    this.speed = speed;
  }

  public void setTimespan(long time) {
    this.timestamp = time;
  }
}
