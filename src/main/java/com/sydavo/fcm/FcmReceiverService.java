/*
 * Handles incoming FCM data messages whose "aps" entry holds a JSON object of alert fields. Each
 * message is copied into a Bundle, and the launcher badge is set from its "badge" value. Then it
 * takes one of two paths. If the app is in the foreground, the Bundle is sent as a local broadcast
 * so the running UI can show it. Otherwise sendNotification reads the same Bundle from a field and
 * posts a system notification. Tapping that notification opens MainActivity with a "visit" route
 * chosen from the action and title.
 */
package com.sydavo.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydavo.AdobeCKOM.MainActivity;
import com.sydavo.AdobeCKOM.R;
import com.sydavo.application.ForegroundApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FcmReceiverService extends FirebaseMessagingService {

    private static final String TAG = FcmReceiverService.class.getSimpleName();
    private static final String CHANNEL_ID = "com.sydavo.AdobeCKOM";
    private static final String CHANNEL_NAME = "Adobe CKOM";
    /**
     * Per-message state written by onMessageReceived and read by sendNotification, so
     * sendNotification must only be called after these fields are filled.
     */
    JSONObject aps = null;
    Bundle apsBundle = null;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e(TAG, "onMessageReceived");
        Map data = message.getData();
        try {
            // If the data has no "aps" key, toString on null throws; like any JSON error, this is
            // caught below and the message is dropped.
            aps = new JSONObject(data.get("aps").toString());
            apsBundle = new Bundle();
            Iterator<String> keys = aps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is stored as a string, so numbers such as badge also reach receivers
                // and intents as text.
                apsBundle.putString(key, aps.getString(key));
            }

            // getInt throws if "badge" is missing or not numeric, which skips both the broadcast
            // and the notification.
            ShortcutBadger.applyCount(getApplicationContext(), aps.getInt("badge"));

            // Receivers inside the app listen for the "Sydavo:Alert Dialog" action and get every
            // aps field as an extra.
            if(ForegroundApplication.isForeground()){
                Intent intent = new Intent();
                intent.setAction("Sydavo:Alert Dialog");
                intent.putExtras(apsBundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            else {
                sendNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void sendNotification() {
        Log.e(TAG, "sendNotification");

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task means a tap starts MainActivity fresh, so it reads these extras on
        // creation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("action", apsBundle.getString("action"));
        intent.putExtra("title", apsBundle.getString("title"));
        intent.putExtra("alert", apsBundle.getString("alert"));
        intent.putExtra("uID", apsBundle.getString("uID"));
        intent.putExtra("mID", apsBundle.getString("mID"));

        // Defaulting to an empty string keeps the switch from getting null, which would throw;
        // unknown actions add no "visit" extra.
        String action = apsBundle.getString("action","");
        switch (action){
            case "visit":
                intent.putExtra("visit", apsBundle.getString("uID"));
                break;
            case "message":
                // The three meeting titles route to the meetings screen no matter what the uID is.
                if(apsBundle.getString("title","").equals("Meeting Requested")
                        || apsBundle.getString("title","").equals("Meeting Accepted")
                        || apsBundle.getString("title","").equals("Meeting Declined")) {
                    intent.putExtra("visit", "meetings");
                }
                else {
                    // A uID of "0", or no uID at all, adds no route. A uID of "42" gives
                    // "messages;conversation=42".
                    if (!apsBundle.getString("uID", "0").equals("0")) {
                        intent.putExtra("visit", "messages;conversation=" + apsBundle.getString("uID", "0"));
                    }
                }
                break;
            // Falls through, so both request and accept open the contacts screen.
            case "request":
            case "accept":
                intent.putExtra("visit", "contacts");
                break;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all these
        // notifications, so each new notification replaces the extras that earlier ones open with.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // From Android O on, lights, vibration and sound are set on the channel instead of the
            // builder. Creating a channel with an ID that already exists does not change the
            // settings it already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{0, 100, 200, 300});
                notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.bubbles_alert_particle), null);

                notificationManager.createNotificationChannel(notificationChannel);

                notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
                        .setContentTitle(apsBundle.getString("title"))
                        .setContentText(apsBundle.getString("alert"))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }
            else {
                notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
                        .setContentTitle(apsBundle.getString("title"))
                        .setContentText(apsBundle.getString("alert"))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 3000, 3000)
                        .setVibrate(new long[]{0, 100, 200, 300})
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.bubbles_alert_particle))
                        .setContentIntent(pendingIntent);
            }

            // Using the current time, cut to an int, as the ID gives notifications posted in
            // different milliseconds separate IDs, so they stack instead of replacing each other.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
        }
    }
}
