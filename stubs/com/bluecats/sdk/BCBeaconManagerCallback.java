// Stand-in for the BlueCats SDK's callback for ranged beacons.
package com.bluecats.sdk;

import java.util.List;

public abstract class BCBeaconManagerCallback {

    public void didRangeBlueCatsBeacons(List<BCBeacon> beacons) {
    }
}
