package com.pririria.mobilelocus;

import java.util.ArrayList;

/**
 * Stores data for a specific WiFi MAC
 */
class WifiEntry {
    public String mac;
    public double latitude;
    public double longitude;
    public int accuracy;
    public RssiRange rssiRange = new RssiRange();

	public ArrayList samples = new ArrayList();
    public int level;
    public long timestamp;
    public int cluster = 0;

    public WifiEntry() {
		
	}
    /**
     * Gets the location type for this level
     * @return Location type code
     */
    public int getLocationType() {
        switch (level) {
            case 2:
                return 512;
            case 3:
                return 256;
            default:
                return 2048;
        }
    }

    /**
     * Gets whether the given RSSI for the center matches current level
     * @param rssi RSSI value
     * @return Whether the location is valid
     */
    public boolean matchesRssi(int rssi) {
        // Filters only level-3 entries with a valid range and non-zero cluster. Cluster 1 checks
        // the upper bound, cluster 3 the lower, and others the full range.
        if (!rssiRange.isValid() || cluster == 0 || level != 3) return true;
        if (cluster == 1) {
            return rssi <= rssiRange.max;
        } else if (cluster == 3) {
            return rssi >= rssiRange.min;
        } else { // everything else
            return rssiRange.contains(rssi);
        }
    }

    /**
     * Level -1 marks an entry that yields no location.
     */
    public boolean isValid() {
        return level != -1;
    }
}
