// Stand-in for the BlueCats SDK's beacon: its id, minor value and proximity.
package com.bluecats.sdk;

public class BCBeacon {

    public enum BCProximity { BC_PROXIMITY_UNKNOWN, BC_PROXIMITY_IMMEDIATE, BC_PROXIMITY_NEAR, BC_PROXIMITY_FAR }

    private final String beaconID;
    private final int minor;
    private final BCProximity proximity;

    public BCBeacon(String beaconID, int minor, BCProximity proximity) {
        this.beaconID = beaconID;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public int getMinor() {
        return minor;
    }

    public BCProximity getProximity() {
        return proximity;
    }
}
