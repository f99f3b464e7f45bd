/*
 * Background service that starts BlueCats beacon ranging and reports nearby beacons to a server.
 * For each ranged beacon at immediate or near proximity, it checks a per-beacon timestamp map, so
 * each beacon is reported at most once every 15 seconds. It builds a JSON request from preferences
 * that are stored elsewhere (BaseURL, PostToken) and from the FCM registration ID. It then posts
 * that request on an AsyncTask thread. A static flag guarded by a lock keeps repeated start
 * commands from registering the callback twice, and onDestroy clears the flag.
 */
package com.sydavo.bluecats;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bluecats.sdk.BCBeacon;
import com.bluecats.sdk.BCBeaconManager;
import com.bluecats.sdk.BCBeaconManagerCallback;
import com.bluecats.sdk.BlueCatsSDK;
import com.sydavo.AdobeCKOM.MainActivity;
import com.sydavo.fcm.FcmTokenRefreshService;

import java.io.OutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class BeaconsDetectorService extends Service{

    private static final String TAG = BeaconsDetectorService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of the service; it is set only inside the
     * synchronized block in onStartCommand and cleared in onDestroy.
     */
    public static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent){
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private final BCBeaconManager mBeaconManager = new BCBeaconManager();
    /**
     * Maps each beacon ID to when it was last reported; entries are never removed, so the map
     * keeps one entry per beacon seen.
     */
    private Map<String, Timestamp> beaconIDs = new ConcurrentHashMap<>();

    private final BCBeaconManagerCallback mBeaconManagerCallback = new BCBeaconManagerCallback() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void didRangeBlueCatsBeacons(List<BCBeacon> beacons) {
            super.didRangeBlueCatsBeacons(beacons);

            Calendar cal = Calendar.getInstance();
            Timestamp now = new Timestamp(cal.getTime().getTime());

            for(BCBeacon beacon : beacons){
                // Codes 1 and 2 are the only ones reported; far gives 3, and unknown or any other
                // proximity leaves 0.
                int prox = 0;
                if(beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE){
                    prox = 1;
                }
                else if(beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_NEAR){
                    prox = 2;
                }
                else if(beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_FAR){
                    prox = 3;
                }
                else if(beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN){
                    prox = 0;
                }

                // Only immediate or near beacons, at most once per 15 seconds each
                if(prox == 1 || prox == 2){
                    // A beacon is reported when it has no entry yet or its last report is more
                    // than 15000 ms old. With a report at t=0, a sighting at t=15000 is skipped,
                    // while one at t=15001 is reported and becomes the new timestamp.
                    if(!beaconIDs.containsKey(beacon.getBeaconID()) || !((now.getTime() - beaconIDs.get(beacon.getBeaconID()).getTime()) <= 15000)) {
                        beaconIDs.put(beacon.getBeaconID(), now);

                        String m_beacon = String.valueOf(beacon.getMinor());

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String post_url = sharedPref.getString("BaseURL", "");
                        String post_token = sharedPref.getString("PostToken", "");

                        String[] arr = post_url.split("/");

                        if (arr.length == 6 && !post_token.equals("")){
                            final String domain = arr[arr.length - 2];
                            // The payload asks the server to run notifications.pushBeaconMessage
                            // with the FCM registration ID, the beacon's minor number and 0. The
                            // registration ID is an empty string if none has been stored yet.
                            final String activity = "{\"job\":\"" + domain + "\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":{\"pushBeaconMessage\":[\"" + FcmTokenRefreshService.getRegistrationId(BeaconsDetectorService.this.getApplicationContext()) + "\"," + m_beacon + ",0]}}]},\"token\":\"" + post_token + "\"}";

                            // The network call must not run on the main thread.
                            // THREAD_POOL_EXECUTOR lets several reports run in parallel instead of
                            // queuing them on AsyncTask's serial executor.
                            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        URL url = new URL(MainActivity.MODEL);
                                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                                        urlConnection.setRequestProperty("User-Agent", "Android");
                                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                        urlConnection.setRequestMethod("POST");
                                        urlConnection.setDoOutput(true);
                                        OutputStream os = urlConnection.getOutputStream();
                                        os.write(activity.getBytes("UTF-8"));
                                        os.close();
                                        // Reading the response code makes the request complete;
                                        // the status and the body are not used.
                                        urlConnection.getResponseCode();
                                    }
                                    catch(Exception e){
                                        // getMessage() can be null, which Log.e refuses.
                                        Log.e(TAG, String.valueOf(e.getMessage()));
                                    }
                                    return null;
                                }
                            };
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    };

    public BeaconsDetectorService(){}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Locking on the static TAG string makes the check and set of isRunning atomic, so only
        // the first start registers the callback and starts the SDK.
        synchronized (TAG) {
            if (!isRunning) {
                isRunning = true;
                BlueCatsSDK.startPurringWithAppToken(this, "YOUR_BLUECATS_APP_TOKEN");
                mBeaconManager.registerCallback(mBeaconManagerCallback);
                Log.e(TAG, "BlueCats is ON");
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; onDestroy
        // resets isRunning so a new instance registers its own callback.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering stops this instance's callback from receiving ranging results after the
        // service is gone.
        mBeaconManager.unregisterCallback(mBeaconManagerCallback);
        isRunning = false;
        super.onDestroy();
    }
}
