/*
 * Tests the main activity's web shell: the splash at startup, the page handshake that stores a
 * base URL for the next start, the device-token hand-off, link routing, the in-app browser, load
 * errors and pull to refresh, scroll and progress, Back, and the launcher badge. Each test starts
 * the app through AppStart, calls the WebView's client, chrome client or AppBridge interface
 * directly, and reads the last URL the WebView loaded. BeaconReportTest and DeviceJobsTest share
 * the static helpers start, loaded, bridge and deliver.
 */
package com.sydavo.AdobeCKOM;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sydavo.application.TopCropImageView;
import com.sydavo.fcm.FcmTokenRefreshService;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.sydavo.AdobeCKOM.MainActivity.BC_SITE;
import static com.sydavo.AdobeCKOM.MainActivity.HOST;
import static com.sydavo.AdobeCKOM.MainActivity.NO_INTERNET;
import static com.sydavo.AdobeCKOM.MainActivity.SITE;
import static com.sydavo.AdobeCKOM.MainActivity.START_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The cast requires the manifest's launcher activity to be MainActivity.
     */
    static MainActivity start() throws Exception {
        return (MainActivity) AppStart.start(AppStart.launchIntent()).get();
    }

    /**
     * Script the app runs through javascript: URLs also shows up here, since it goes through the
     * same call.
     */
    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The object the app registered for page scripts under the name AppBridge.
     */
    static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.mWebView).getJavascriptInterface("AppBridge");
    }

    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Starts the service that the manifest names for the intent's action, as the host would. */
    static void deliver(Intent intent) throws Exception {
        // Setting the package makes resolution find this app's own service for the action. That
        // class is created and run with the intent, then idling lets posted work finish.
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo service = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    static void back(android.app.Activity activity) {
        // Only a key-down event is sent; no key-up follows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The device's part: a launcher that takes badge broadcasts. */
    static void launcherTakesBadges(Context context) {
        // Makes the package manager resolve the badge-count action to an invented launcher
        // component, so the app has a target for its badge.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.Badges";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    static int lastBadge(Context context) {
        // Reads badge_count from the newest broadcast; -1 means it had none, and an empty list
        // throws.
        List<Intent> sent = shadowOf((Application) context.getApplicationContext()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void startShowsLayoutAndStartPageThenHidesSplash() throws Exception {
        MainActivity activity = start();
        // The WebView is the first child placed in the frame layout.
        assertSame(activity.mWebView, ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0));
        assertEquals(START_PAGE, loaded(activity.mWebView));
        View splash = activity.findViewById(R.id.startup);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Moving the main looper ahead three seconds lets the delayed hide run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        // Laid out before an image is set, the view has nothing to scale.
        new TopCropImageView(activity, null).layout(0, 0, 100, 100);
    }

    @Test
    public void mainPageHandshakeStoresBaseUrlForTheNextStart() throws Exception {
        MainActivity activity = start();
        // A finished page other than the main one leaves the start page loaded. A URL ending in
        // acme/main/ gets the handshake script, which calls back into the bridge.
        client(activity.mWebView).onPageFinished(activity.mWebView, SITE + "about/");
        assertEquals(START_PAGE, loaded(activity.mWebView));
        client(activity.mWebView).onPageFinished(activity.mWebView, SITE + "acme/main/");
        assertTrue(loaded(activity.mWebView).contains("AppBridge.setDeviceToken(native.deviceToken); AppBridge.setBaseURL(native.getBaseURL());"));

        // The bridge stores the base URL and post token. A second start then opens HOST plus that
        // base URL instead of the start page.
        bridge(activity).setBaseURL("/app/adobe/acme/main/");
        bridge(activity).saveToken("post-token");
        assertEquals("post-token", PreferenceManager.getDefaultSharedPreferences(activity).getString("PostToken", null));
        assertEquals(HOST + "/app/adobe/acme/main/", loaded(start().mWebView));
    }

    @Test
    public void tokenRefreshStoresTheTokenThatSetDeviceTokenHandsThePage() throws Exception {
        MainActivity activity = start();
        // With no token stored yet, a server token changes nothing on the page.
        bridge(activity).setDeviceToken("server-token");
        assertEquals(START_PAGE, loaded(activity.mWebView));

        assertEquals("", FcmTokenRefreshService.getRegistrationId(activity));
        // The refresh service stores the token. After that, the page is told only when its token
        // differs from the stored one, and a match loads nothing.
        deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        String mine = FirebaseInstanceId.getInstance().getToken();
        bridge(activity).setDeviceToken(mine);
        assertEquals(START_PAGE, loaded(activity.mWebView));
        bridge(activity).setDeviceToken("server-token");
        assertEquals("javascript: console.log(native.setDeviceToken('" + mine + "'));", loaded(activity.mWebView));
    }

    @Test
    public void linksRouteToTheAppTheOutsideAppsOrTheInAppBrowser() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.mWebView;
        ShadowActivity shadow = shadowOf(activity);
        // Site pages, the second site and the bundled offline page load in the WebView itself and
        // start no activity.
        for (String inApp : new String[] {SITE + "agenda", BC_SITE + "people", "file:///android_asset/no-internet.html"}) {
            assertTrue(client(webView).shouldOverrideUrlLoading(webView, inApp));
            assertEquals(inApp, loaded(webView));
        }
        assertNull(shadow.getNextStartedActivity());

        // Each row holds the link, the expected action and the expected data. The browser and
        // browsers schemes become http and https, an unsafe: prefix is dropped, tel dials and
        // mailto views.
        String[][] outside = {
                {"browser://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"},
                {"browsers://a.example/x", Intent.ACTION_VIEW, "https://a.example/x"},
                {"unsafe:browser://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"},
                {"unsafe:browsers://a.example/x", Intent.ACTION_VIEW, "https://a.example/x"},
                {"tel:5551234", Intent.ACTION_DIAL, "tel:5551234"},
                {"mailto:info@a.example", Intent.ACTION_VIEW, "mailto:info@a.example"}};
        for (String[] link : outside) {
            assertTrue(client(webView).shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }

        // A PDF opens in BrowserActivity with request code 1, through the viewer URL with the link
        // appended unencoded. An outside host opens there as it is.
        String pdf = SITE + "guide.pdf";
        client(webView).shouldOverrideUrlLoading(webView, pdf);
        ShadowActivity.IntentForResult browser = shadow.getNextStartedActivityForResult();
        assertEquals(BrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals(1, browser.requestCode);
        assertEquals("https://drive.google.com/viewer?url=" + pdf, browser.intent.getStringExtra("url"));
        client(webView).shouldOverrideUrlLoading(webView, "https://other.example/");
        assertEquals("https://other.example/", shadow.getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    /** Opens the in-app browser and clicks its button at the index: 0 Home, 1 Back. */
    static BrowserActivity clickInABrowser(Intent intent, int button) {
        // setup runs the full lifecycle. The buttons are the second child of the swipe layout's
        // parent.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) browser.findViewById(R.id.swipe).getParent()).getChildAt(1);
        buttons.getChildAt(button).performClick();
        return browser;
    }

    @Test
    public void inAppBrowserReturnsAndHomeReloadsTheStartPage() throws Exception {
        MainActivity activity = start();
        client(activity.mWebView).shouldOverrideUrlLoading(activity.mWebView, SITE + "agenda");
        client(activity.mWebView).shouldOverrideUrlLoading(activity.mWebView, "https://other.example/");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // Links inside the in-app browser stay in it. With two history entries, the first Back
        // goes back and the second finishes the activity.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, request.intent).setup().get();
        assertEquals("https://other.example/", loaded(browser.mWebView));
        client(browser.mWebView).shouldOverrideUrlLoading(browser.mWebView, "https://other.example/next");
        assertEquals("https://other.example/next", loaded(browser.mWebView));
        shadowOf(browser.mWebView).pushEntryToHistory("https://other.example/");
        shadowOf(browser.mWebView).pushEntryToHistory("https://other.example/next");
        back(browser);
        assertEquals("https://other.example/", browser.mWebView.getUrl());
        assertFalse(browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
        // After a plain return with code 1, the main WebView still shows the agenda page it had
        // before the browser opened.
        shadowOf(activity).receiveResult(request.intent, 1, shadowOf(browser).getResultIntent());
        assertEquals(SITE + "agenda", loaded(activity.mWebView));

        // The Back button's result carries goHome false. Home finishes the browser, and its result
        // makes the main activity load the start page.
        browser = clickInABrowser(request.intent, 1);
        assertFalse(shadowOf(browser).getResultIntent().getBooleanExtra("goHome", true));
        browser = clickInABrowser(request.intent, 0);
        assertTrue(browser.isFinishing());
        shadowOf(activity).receiveResult(request.intent, 1, shadowOf(browser).getResultIntent());
        assertEquals(START_PAGE, loaded(activity.mWebView));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy where only getUrl and isForMainFrame answer; every other method returns
        // null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    @Test
    public void failedLoadShowsNoInternetAndPullLoadsTheFailingUrlAgain() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.mWebView;
        // A failed subresource leaves the page alone; only a main-frame error swaps in the offline
        // page.
        client(webView).onReceivedError(webView, request(SITE + "logo.png", false), null);
        assertEquals(START_PAGE, loaded(webView));
        client(webView).onReceivedError(webView, request(SITE + "agenda", true), null);
        assertEquals(NO_INTERNET, loaded(webView));

        // The listener is read from the layout's private mListener field. The first pull loads the
        // URL that failed, and the next pull reloads once.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.mSwipe, "mListener");
        pull.onRefresh();
        assertEquals(SITE + "agenda", loaded(webView));
        pull.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pullIsOnOnlyAtTheTopAndMaskAndSpinnerFollowProgress() throws Exception {
        MainActivity activity = start();
        // Pull is enabled only with the WebView at the top. The page can also report its scroll
        // offset, as a string number, through scrollbar.
        activity.mWebView.scrollTo(0, 40);
        assertFalse(activity.mSwipe.isEnabled());
        activity.mWebView.scrollTo(0, 0);
        assertTrue(activity.mSwipe.isEnabled());
        bridge(activity).scrollbar("120");
        assertFalse(activity.mSwipe.isEnabled());
        bridge(activity).scrollbar("0");
        assertTrue(activity.mSwipe.isEnabled());
        // A web view built without a refresh layout scrolls too.
        new SwipeWebView(activity).scrollTo(0, 40);

        // Below 100 percent, the mask shows and the spinner runs; at 100, both stop.
        WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
        chrome.onProgressChanged(activity.mWebView, 30);
        assertEquals(View.VISIBLE, activity.mMask.getVisibility());
        assertTrue(activity.mSwipe.isRefreshing());
        chrome.onProgressChanged(activity.mWebView, 100);
        assertEquals(View.GONE, activity.mMask.getVisibility());
        assertFalse(activity.mSwipe.isRefreshing());
    }

    @Test
    public void backGoesBackUnlessThePreviousPageIsTheStartPage() throws Exception {
        MainActivity activity = start();
        // History is start page, a, b, with b current. Back goes to a, and a second Back finishes
        // because the page before a is the start page.
        for (String page : new String[] {START_PAGE, SITE + "a", SITE + "b"}) {
            shadowOf(activity.mWebView).pushEntryToHistory(page);
        }
        back(activity);
        assertEquals(SITE + "a", activity.mWebView.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateBadgeSetsTheLauncherBadge() throws Exception {
        MainActivity activity = start();
        launcherTakesBadges(activity);
        // The page passes the count as a string; the broadcast carries it as the integer
        // badge_count.
        bridge(activity).updateBadge("7");
        assertEquals(7, lastBadge(activity));
    }
}
