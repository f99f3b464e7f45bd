/*
 * Sets up ForegroundCallbacks when the application starts and exposes its foreground state through
 * a static method, which FcmReceiverService reads to choose between an in-app broadcast and a
 * system notification.
 */
package com.sydavo.application;

import android.app.Application;

public class ForegroundApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundCallbacks.init(this);
        // The registered listener does nothing on either transition.
        ForegroundCallbacks.instance.addListener(new ForegroundCallbacks.Listener() {
            public void onBecameForeground() {
            }
            public void onBecameBackground() {
            }
        });
    }

    public static boolean isForeground(){
        return ForegroundCallbacks.instance.isForeground();
    }
}
