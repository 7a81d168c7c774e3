package com.pririria.engine;

/**
 * One cell: MCC, MNC, LAC (CDMA network id), cell id (CDMA base station id), CDMA system id and
 * base station position, and RSSI in dBm. -1 marks an unknown value.
 */
public class Cellinfo implements Cloneable {
  private int mcc = -1;
  private int mnc = -1;
  private int lac = -1;
  private int cellID = -1;
  private int sid = -1;
  private int lat;
  private int lon;
  private int rssi = -1;
  private boolean neighbroing = false;

  public void setMcc(int mcc) {
    this.mcc = mcc;
  }

  public void setMnc(int mnc) {
    this.mnc = mnc;
  }

  public void setLac(int lac) {
    this.lac = lac;
  }

  public void setCellID(int cellID) {
    this.cellID = cellID;
  }

  public void setSid(int sid) {
    this.sid = sid;
  }

  public void setLat(int lat) {
    this.lat = lat;
  }

  public void setLon(int lon) {
    this.lon = lon;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  void setNeighbroing(boolean neighbroing) {
    this.neighbroing = neighbroing;
  }

  public int getMcc() {
    return mcc;
  }

  public int getMnc() {
    return mnc;
  }

  public int getLac() {
    return lac;
  }

  public int getCellID() {
    return cellID;
  }

  public int getRssi() {
    return rssi;
  }

  public boolean isNeighbroing() {
    return neighbroing;
  }

  /**
   * MCC 1..999, MNC 0..999, and a LAC and cell id that are known (the platform reports an unknown
   * one as Integer.MAX_VALUE).
   */
  public boolean isValid() {
    return mcc > 0 && mcc < 1000 && mnc >= 0 && mnc < 1000 && lac >= 0 && lac < Integer.MAX_VALUE
        && cellID >= 0 && cellID < Integer.MAX_VALUE;
  }

  /**
   * A dBm value a phone can measure, -120 to -20.
   */
  public boolean isValidRssi() {
    return rssi >= -120 && rssi <= -20;
  }

  /**
   * The cache key: MCC and MNC in the top 20 bits, 16 bits of LAC, 28 bits of cell id.
   */
  public long getIV() {
    return ((long)(mcc * 1000 + mnc) << 44) | ((long)(lac & 0xffff) << 28) | (cellID & 0xfffffff);
  }

  /**
   * The cell as the server looks it up: MCC, MNC and LAC as 4 hex digits each, the cell id as 8, so
   * 466/92/11200/31001 gives "01d2005c2bc000007919".
   */
  public String getHexString() {
    return String.format("%04x%04x%04x%08x", mcc, mnc, lac & 0xffff, cellID);
  }

  /**
   * The same cell: MCC, MNC, LAC, cell id and system id; RSSI is not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Cellinfo))
      return false;
    Cellinfo c = (Cellinfo)o;
    return mcc == c.mcc && mnc == c.mnc && lac == c.lac && cellID == c.cellID && sid == c.sid;
  }

  @Override
  public int hashCode() {
    return (int)getIV();
  }

  @Override
  public Cellinfo clone() {
    try {
      return (Cellinfo)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
