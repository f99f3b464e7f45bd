/*
 * Counts activities that are between resume and pause, using the lifecycle callbacks that init
 * registers on the application. It tells every listener when that count goes from zero to one
 * (foreground) or back to zero (background). The listeners sit in a copy-on-write list, so a
 * listener can be added while a notification loop is running.
 */
package com.sydavo.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether one of the app's activities is resumed and tells its listeners on each change.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    /**
     * Set by init. It stays null until init runs, and each call to init replaces it with a new,
     * newly registered tracker.
     */
    public static ForegroundCallbacks instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities resumed and not yet paused; isForeground is true while this is above zero.
     */
    private int resumed = 0;

    public static void init(Application application) {
        instance = new ForegroundCallbacks();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The post-increment compares the old count, so foreground is announced only on the step
        // from 0 to 1, not when a second activity resumes.
        if (resumed++ == 0) {
            for (Listener listener : listeners) listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The pre-decrement compares the new count, so background is announced only when the last
        // resumed activity pauses, for example 1 to 0.
        if (--resumed == 0) {
            for (Listener listener : listeners) listener.onBecameBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
