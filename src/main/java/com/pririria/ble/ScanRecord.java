/*
 * Parses a raw LE advertisement into UUID, major, minor, RSSI and other fields, and supplies the
 * hex and key helpers the scanning code uses. The constructor reads fields at fixed offsets after
 * the first length-prefixed block and leaves the defaults when the data is too short.
 */
package com.pririria.ble;

import android.bluetooth.BluetoothDevice;

public class ScanRecord {
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private String uuid;
  private int major;
  private int minor;
  private int rssi;

  private String deviceName;
  private String address;
  private int headerLength = 0;
  private byte version = 0;
  private byte flags = 0;
  private int payloadLength = 0;
  private String typeCode;
  private String companyId;
  private byte txPower = 0;
  private byte reserved = 0;
  private int extraFlag = 0;


  /**
   * Byte 0 gives the first block's length; after that block come payload length, type, 2-byte
   * company id, tx power, a reserved byte, the 16-byte UUID, 2-byte big-endian major and minor,
   * and one extra byte, 27 bytes in all. Example: header length 2 means bytes 3 to 29 are read, so
   * at least 30 bytes are needed. On either early return uuid stays null and major, minor and rssi
   * stay 0.
   */
  public ScanRecord( BluetoothDevice device, int rssi, byte[] scanRecord ) {
    if( scanRecord.length < 10 )
      return;

    this.headerLength = scanRecord[0];
    this.version = scanRecord[1];
    this.flags = scanRecord[2];
    // Fields after the header block are read relative to its length.
    int index = this.headerLength + 1;
    if( index < 0 || index + 27 > scanRecord.length )
      return;
    this.payloadLength = scanRecord[index++];
    this.typeCode = toHex(new byte[] { scanRecord[index++] });
    this.companyId = toHex(copyRange(scanRecord, index, 2));
    index+=2;
    this.txPower = scanRecord[index++];
    this.reserved = scanRecord[index++];
    this.uuid = formatUuid(toHex(copyRange(scanRecord, index, 16)));
    index+=16;
    // Big-endian through hex: bytes 0x01, 0x02 give "0102", which is 258.
    this.major = Integer.valueOf(toHex(copyRange(scanRecord, index, 2)), 16);
    index+=2;
    this.minor = Integer.valueOf(toHex(copyRange(scanRecord, index, 2)), 16);
    index+=2;
    this.extraFlag = scanRecord[index++];    

    this.address = device.getAddress();
    this.deviceName = device.getName();
    this.rssi = rssi;
  }

  /**
   * Cuts the first 32 hex characters at 8, 12, 16 and 20 into the 8-4-4-4-12 groups and joins them
   * with hyphens; a shorter input makes substring throw.
   */
  public static String formatUuid(String uuid) {
    int input = 0;
    int output = 0;
    int[] outputPartitions = new int[] { 0, 8, 12, 16, 20, 32 };

    String[] splittedStrings = new String[outputPartitions.length - 1];
    while (output < splittedStrings.length) {
      splittedStrings[output++] = uuid.substring(outputPartitions[input],
          outputPartitions[input + 1]);
      input = input + 1;
    }

    StringBuffer buffer = new StringBuffer();

    input = 0;
    for (String string : splittedStrings) {
      buffer.append(string);
      if (input < splittedStrings.length - 1)
        buffer.append("-");
      input++;
    }

    return buffer.toString();
  }

  public static String toHex( byte[] bytes ) {
      char[] chars = new char[2 * bytes.length];
      for (int j = 0; j < bytes.length; j++) {
          int v = bytes[j] & 0xFF;
          chars[j * 2] = HEX_DIGITS[v >> 4];
          chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
      }
      
      return new String(chars);
  }

  /**
   * Throws ArrayIndexOutOfBoundsException when offset plus length runs past the end of data.
   */
  public static byte[] copyRange( byte[] data, int offset, int length ) {
    byte[] returnData = new byte[length];
    for (int i = offset; i < offset + length; i++) {
      returnData[i - offset] = data[i];
    }
    return returnData;
  }
  
  /**
   * The prefix covers the first block, the next block's length byte and that many following bytes,
   * clamped to the record length. Example: header length 2 with next length 26 gives 2 + 2 + 26 =
   * 30 bytes. The second key appends abs(rssi) in hex and the address without colons, then
   * upper-cases everything; rssi -60 adds "3C". Returns that key first and the prefix second.
   */
  public static String[] buildKeys(byte[] scanRecord, String address, int rssi) {
    int headerLength = scanRecord.length > 0 ? scanRecord[0] : 0;
    int footerLength = headerLength + 1 + 1;
    if (headerLength >= 0 && headerLength + 1 < scanRecord.length) {
      footerLength += scanRecord[headerLength + 1];
    }
    footerLength = Math.max(0, Math.min(footerLength, scanRecord.length));
    byte[] buffer = copyRange(scanRecord, 0, footerLength);
    String keyPrefix = ScanRecord.toHex(buffer);
    
    String keyWithRssi = new StringBuilder()
      .append(keyPrefix)
      .append(Integer.toHexString(Math.abs(rssi)))
      .append(address.replace(":", "")).toString();

    return new String[] { keyWithRssi.toUpperCase(), keyPrefix };
  }


  public String getUuid() {
    return this.uuid;
  }

  public int getMajor() {
    return this.major;
  }

  public int getMinor() {
    return this.minor;
  }

  public int getRssi() {
    return this.rssi;
  }
}
