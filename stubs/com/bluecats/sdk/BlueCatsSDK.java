// Stand-in for the BlueCats beacon SDK, which no registry here serves. The beacon radio is the
// device's part: BCBeaconManager.didRangeBeacons is the one way in for ranged beacons.
package com.bluecats.sdk;

import android.content.Context;

public class BlueCatsSDK {

    static volatile boolean purring = false;

    public static void startPurringWithAppToken(Context context, String appToken) {
        purring = true;
    }
}
