// Stand-in for the BlueCats SDK's beacon manager: hands ranged beacons to every registered
// callback once purring has started.
package com.bluecats.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BCBeaconManager {

    private static final List<BCBeaconManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(BCBeaconManagerCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(BCBeaconManagerCallback callback) {
        callbacks.remove(callback);
    }

    /** The radio's way in: beacons it has just ranged. */
    public static void didRangeBeacons(List<BCBeacon> beacons) {
        if (!BlueCatsSDK.purring) return;
        for (BCBeaconManagerCallback callback : callbacks) callback.didRangeBlueCatsBeacons(beacons);
    }
}
