package com.sydavo.AdobeCKOM;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run with `mvn test -Dtest=AppStart`: the launcher activity that
 * AndroidManifest.xml names, under the application class it names, created and resumed as Android
 * would, with what the device supplies (media info for MediaPlayer). It prints the URL the WebView
 * loaded and whether the splash shows. Its name is outside surefire's test patterns, so a plain
 * `mvn test` does not run it; the tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The intent resolves from the manifest's launcher entry, so renaming that activity needs no
     * change here.
     */
    static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Every sound the activity plays must have media info registered before setup, or the
        // shadow MediaPlayer has nothing for that source.
        String sounds = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        for (int raw : new int[] {R.raw.pop, R.raw.bubbles_alert_particle}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds + raw), new ShadowMediaPlayer.MediaInfo());
        }
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = (MainActivity) start(launchIntent()).get();
        System.out.println("WebView loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("Splash showing: " + (activity.findViewById(R.id.startup).getVisibility() == View.VISIBLE));
    }
}
