/*
 * Saves the Firebase instance-ID token to default shared preferences each time it is refreshed,
 * and reads it back for BeaconsDetectorService, which puts it in its beacon report.
 */
package com.sydavo.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmTokenRefreshService extends FirebaseInstanceIdService{
    /**
     * Preference key shared by the writer in onTokenRefresh and the reader in getRegistrationId.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String TAG = FcmTokenRefreshService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(PROPERTY_REG_ID, refreshedToken).apply();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // If no token has been saved yet, this logs and returns an empty string instead of null,
        // so string concatenation by callers does not print "null".
        if (registrationId.isEmpty()) {
            Log.e(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }
}
