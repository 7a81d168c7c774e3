package com.pririria.engine;

/**
 * One access point of a scan: SSID, lowercased BSSID, level in dBm, and serv 1 for the connected
 * one.
 */
public class Wifiinfo {
  private String name;
  private String mac;
  private int rssi;
  private int serv;

  public void setName(String name) {
    this.name = name;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setServ(int serv) {
    this.serv = serv;
  }

  public String getMac() {
    return mac;
  }

  public int getRssi() {
    return rssi;
  }
}
