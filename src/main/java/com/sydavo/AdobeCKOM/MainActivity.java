/*
 * Hosts the app's main SwipeWebView and routes what its pages ask of the device. handleUri keeps
 * non-PDF pages under SITE, BC_SITE or file: inline, hands browser:, tel: and mailto: links to
 * other apps, and opens everything else in BrowserActivity. Page errors swap in a bundled offline
 * page. Page script reaches native code through a JsBridge named AppBridge, and onActivityResult
 * and onRequestPermissionsResult feed camera, gallery, crop, contact and scan results back into
 * it. Notification extras read in onCreate become a deferred navigation or an alert broadcast,
 * which the receiver registered between onStart and onStop shows with sound and vibration.
 */
package com.sydavo.AdobeCKOM;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sydavo.application.TopCropImageView;
import com.sydavo.bluecats.BeaconsDetectorService;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Path appended to HOST, read from the "BaseURL" preference by LoadStartPage; an empty value
     * means the bundled START_PAGE is used.
     */
    public static String BASE_URL = "";
    public static String HOST = "https://events-app.example";
    /**
     * SITE and BC_SITE are the prefixes whose non-PDF pages handleUri loads in place.
     */
    public static String SITE = HOST + "/app/adobe/";
    public static String BC_SITE = HOST + "/business-connect/symposium/";
    public static String MODEL = HOST + "/api/adobe/symposium/";
    /**
     * Suffix onPageFinished uses to recognise the main page.
     */
    public static String MAIN_PAGE = "/main/";
    public static String START_PAGE = "file:///android_asset/index.html";
    public static String NO_INTERNET = "file:///android_asset/no-internet.html";

    TopCropImageView mStart = null;
    ImageView mMask = null;
    SwipeRefreshLayout mSwipe = null;
    SwipeWebView mWebView = null;
    JsBridge jsBridge = null;
    IntentFilter filter = null;
    MediaPlayer mPlayer = null;
    /**
     * visit_url holds a target loaded once after the next page finishes; apsBundle and popup carry
     * a notification dialog from onCreate to onStart.
     */
    String visit_url = null;
    Bundle apsBundle = null;
    Boolean popup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A copy launched into a task whose root is another activity closes at once, so the
        // existing main screen is kept.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        startService(new Intent(this, BeaconsDetectorService.class));

        mStart = (TopCropImageView) findViewById(R.id.startup);

        //hide loading image
        new Handler().postDelayed(new Runnable(){
            // The Handler was created on the main thread, so this runs there 3000 ms after
            // onCreate, whether or not the page has loaded.
            public void run() {
                mStart.setVisibility(View.GONE);
            }
        }, 3000);


        mMask = (ImageView) findViewById(R.id.mask);

        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mWebView = new SwipeWebView(this, mMask, mSwipe);

        FrameLayout mFrame = (FrameLayout) findViewById(R.id.frame);
        // Inserted at child index 0 so the mask and other children of the frame stay drawn above
        // the web view.
        mFrame.addView(mWebView, 0);

        // Must run before LoadStartPage so the bridge and the client are in place for the first
        // load.
        setupWebView();

        LoadStartPage();

        filter = new IntentFilter();
        filter.addAction("Sydavo:Alert Dialog");

        // A non-null "action" extra marks a notification launch. A visit containing
        // "messages;conversation=" only navigates after load and shows no dialog. Action "request"
        // with a visit does both: it navigates and shows the request dialog. Any other visit
        // becomes a "visit" dialog whose uID is the target URL. Without a visit, action and uID
        // pass through unchanged.
        if (getIntent().getStringExtra("action") != null) {
            popup = true;
            apsBundle = new Bundle();
            apsBundle.putString("title", getIntent().getStringExtra("title"));
            apsBundle.putString("alert", getIntent().getStringExtra("alert"));
            apsBundle.putString("mID", getIntent().getStringExtra("mID"));
            String visit = getIntent().getStringExtra("visit");
            String action = getIntent().getStringExtra("action");

            if (visit != null) {
                if (visit.contains("messages;conversation=")) {
                    visit_url = visit;
                    popup = false;
                } else if (action.equals("request")) {
                    visit_url = visit;
                    apsBundle.putString("action", action);
                    apsBundle.putString("uID", getIntent().getStringExtra("uID"));
                } else {
                    apsBundle.putString("action", "visit");
                    apsBundle.putString("uID", visit);
                }
            } else {
                apsBundle.putString("action", action);
                apsBundle.putString("uID", getIntent().getStringExtra("uID"));
            }
        }
    }

    private void setupWebView() {
        jsBridge = new JsBridge(this, mWebView);
        // Page script reaches jsBridge as the global AppBridge.
        mWebView.addJavascriptInterface(jsBridge, "AppBridge");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

            // Always returns true, so WebView never loads a URL by itself; inline pages are loaded
            // explicitly with loadUrl.
            private boolean handleUri(WebView view, String url) {
                Uri uri;

                Log.e(TAG, "shouldOverrideUrlLoading");

                if (url.lastIndexOf(".pdf") != url.length()-4 && (url.indexOf(SITE) == 0 || url.indexOf(BC_SITE) == 0 || url.indexOf("file:") == 0)) {
                    view.loadUrl(url);
                } else if (url.indexOf("browser:") == 0) {
                    view.stopLoading();
                    uri = Uri.parse("http"+url.substring(7));
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity (browser);
                } else if (url.indexOf("browsers:") == 0) {
                    view.stopLoading();
                    uri = Uri.parse("https"+url.substring(8));
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity (browser);
                } else if (url.indexOf("unsafe:browser:") == 0) {
                    view.stopLoading();
                    uri = Uri.parse("http"+url.substring(14));
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity (browser);
                } else if (url.indexOf("unsafe:browsers:") == 0) {
                    view.stopLoading();
                    uri = Uri.parse("https"+url.substring(15));
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity (browser);
                } else if (url.indexOf("tel:") == 0) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    uri = Uri.parse(url);
                    Intent dialer = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity (dialer);
                } else if (url.indexOf("mailto:") == 0) {
                    uri = Uri.parse(url);
                    Intent mail = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity (mail);
                } else {
                    if (url.lastIndexOf(".pdf") == url.length() - 4) url = "https://drive.google.com/viewer?url=" + url;

                    Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                    intent.putExtra("url", url);
                    // Request code 1 is what onActivityResult checks to read BrowserActivity's
                    // "goHome" flag.
                    startActivityForResult(intent, 1);
                }
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                handleError(failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error){
                // Errors from images, scripts and other sub-resources are ignored here; only a
                // failed main page switches to the offline page.
                if (request.isForMainFrame()) {
                    handleError(request.getUrl().toString());
                }
            }

            private void handleError(String failingUrl) {
                // The failing URL is stored on the SwipeWebView before NO_INTERNET replaces the
                // content.
                mWebView.failingUrl = failingUrl;
                mWebView.loadUrl(NO_INTERNET);
            }

            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "PageFinished: " + url);

                if (url.indexOf(MAIN_PAGE) == (url.length()-MAIN_PAGE.length())) {
                    Log.e(TAG, "PageFinished in MAIN_PAGE");
                    // Passes the page's native.deviceToken and native.getBaseURL() to the bridge;
                    // the try/catch keeps a page without a native object from throwing.
                    mWebView.loadUrl("javascript:" +
                            "try{ "  +
                            "AppBridge.setDeviceToken(native.deviceToken); " +
                            "AppBridge.setBaseURL(native.getBaseURL()); " +
                            "}catch(e){}"  );
                }

                if (visit_url != null) {
                    String tmp = visit_url;
                    // Cleared before use, so the pending target is followed once and not on every
                    // later page finish.
                    visit_url = null;
                    // jsString turns the URL into a JavaScript string literal, and the redirect
                    // waits for the page's own onload.
                    mWebView.loadUrl("javascript: window.onload = function() { window.location.href = " + JsBridge.jsString(tmp) + "; }" );
                }
            }

        });
    }

    private void LoadStartPage() {
        // Read on every call, so a value saved since the last load is picked up when
        // BrowserActivity asks to go home.
        BASE_URL = PreferenceManager.getDefaultSharedPreferences(this).getString("BaseURL", "");

        if (BASE_URL.isEmpty()) {
            mWebView.loadUrl(START_PAGE);
        } else {
            Log.e(TAG, HOST + BASE_URL);
            mWebView.loadUrl(HOST + BASE_URL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Expects the intent BrowserActivity sets in its onNavClicked; true reloads the saved
            // start page.
            boolean goHome = data.getExtras().getBoolean("goHome");
            if (goHome) LoadStartPage();
        }

        if (requestCode == 2) {
            Log.e(TAG, "requestCode: 2");
            // Code 2 passes the image already at JsBridge.mOutputFile to the crop step through a
            // FileProvider URI.
            jsBridge.cropImageUri(FileProvider.getUriForFile(this, "com.sydavo.AdobeCKOM", JsBridge.mOutputFile));
        }

        if (requestCode == 3) {
            Log.e(TAG, "requestCode: 3");

            try {
                Uri uri = data.getData();
                // Code 3 copies the picked content into JsBridge.mOutputFile in 1024-byte chunks
                // so the crop step reads the same file as for code 2.
                InputStream in = getContentResolver().openInputStream(uri);
                if (in != null) {
                    FileOutputStream out = new FileOutputStream(JsBridge.mOutputFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while((len = in.read(buf)) != -1){
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // Returning here also skips the crop and the scan result check below.
                return;
            }

            jsBridge.cropImageUri(FileProvider.getUriForFile(this, "com.sydavo.AdobeCKOM", JsBridge.mOutputFile));
        }

        if (requestCode == 4) {

            try {
                int w0, h0, w1, h1;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // A bounds-only decode reads the size without allocating pixels.
                BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), opts);

                w0 = opts.outWidth;
                h0 = opts.outHeight;

                // Sets the target size; "logo" and the default keep the aspect ratio, e.g. a
                // 1000x500 logo gives h1 = round(500 / 4.0) = 125, and a 1080x1920 image gives h1
                // = round(1920 / 2.0) = 960 at width 540.
                switch (JsBridge.imageType) {
                    case "photo":
                        w1 = 250; h1 = 250;
                        break;
                    case "logo":
                        w1 = 250; h1 = (int) Math.round(h0 / (w0 / 250.0));
                        break;
                    default:
                        w1 = 540; h1 = (int) Math.round(h0 / (w0 / 540.0));
                        break;
                }

                int inSampleSize = 1;

                // Works on the halved size, e.g. a 2000x1500 photo becomes 1000x750 and doubles
                // while both 750/s > 250 and 1000/s > 250: s = 2, then 4, and it stops because 187
                // is not above 250, so it decodes at 500x375 before scaling to 250x250.
                if (h0 > h1 || w0 > w1) {
                    w0 /= 2;
                    h0 /= 2;
                    while ((h0 / inSampleSize) >  h1 && (w0 / inSampleSize) > w1) {
                        inSampleSize *= 2;
                    }
                }

                opts.inSampleSize = inSampleSize;
                opts.inJustDecodeBounds = false;

                Bitmap bmp0 = BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), opts);
                Bitmap bmp1 = Bitmap.createScaledBitmap(bmp0, w1, h1, false);

                // createScaledBitmap may return the same bitmap when no scaling is needed, so it
                // is recycled only when a new one was made.
                if (bmp0 != bmp1) bmp0.recycle();

                Log.e(TAG, "w="+bmp1.getWidth()+", h=" + bmp1.getHeight());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp1.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                // JPEG at quality 100, Base64-encoded, is what updatePhoto hands to the page.
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                baos.close();
                bmp1.recycle();

                jsBridge.updatePhoto(encodedImage);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (requestCode == 5) {
            String phoneNo = "";

            ContentResolver contentResolver = getContentResolver();

            try {
                // Code 5 reads the phone number column from the first row of the picked contact;
                // with no row the page gets "".
                Cursor cursor = contentResolver.query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    cursor.close();
                }
                jsBridge.pickedContact(phoneNo);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // Returns null unless the request code belongs to the ZXing integrator; a null contents
        // value means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if(result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                String codeContent =  result.getContents();
                Log.e(TAG, "codeContent: " + codeContent);
                jsBridge.updateScan(codeContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sound and the receiver exist only between onStart and onStop, which is when alert
        // can play and dialogs can show.
        mPlayer = MediaPlayer.create(this, R.raw.pop);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The pending notification is broadcast only after the receiver is registered, so it
        // reaches this activity, and popup is cleared so it is shown once.
        if (popup) {
            popup = false;
            Intent intent = new Intent();
            intent.setAction("Sydavo:Alert Dialog");
            intent.putExtras(apsBundle);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with onStart; broadcasts sent while stopped are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        mPlayer.release();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AlertDialog.Builder ad;
            // This local bundle shadows the field of the same name, and the button handlers below
            // use it.
            Bundle apsBundle = intent.getExtras();

            if ("Sydavo:Alert Dialog".equals(action)) {

                ad = new AlertDialog.Builder(MainActivity.this);

                // The "" default means a broadcast without an action matches no case and shows
                // nothing.
                switch (apsBundle.getString("action", "")) {
                    case "accept":
                    case "beacon":
                        ad.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        alert(ad);
                        break;

                    case "request":
                        ad.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        ad.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        ad.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting passes the notification's uID to the bridge; Dismiss
                                // only closes the dialog.
                                jsBridge.accept(apsBundle.getString("uID"));
                            }
                        });
                        alert(ad);
                        break;

                    case "visit":
                        ad.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing
                            }
                        });
                        ad.setNegativeButton("Visit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Navigates through script so the target is loaded by the page
                                // itself, with jsString quoting the URL.
                                mWebView.loadUrl("javascript: window.location.href = " + JsBridge.jsString(apsBundle.getString("uID")));
                            }
                        });
                        alert(ad);
                        break;

                    case "message":
                        String url = mWebView.getUrl();
                        if (url.substring(url.lastIndexOf("/") + 1).indexOf("messages") != 0) {
                            ad.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                            ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //nothing
                                }
                            });
                            alert(ad);
                        } else {
                            mWebView.loadUrl("javascript: native.coming_message("+JsBridge.jsString(apsBundle.getString("uID"))+", "+JsBridge.jsString(apsBundle.getString("mID"))+");");
                        }
                        break;
                }

            }
        }
    };

    /**
     * Plays the sound, vibrates and shows the dialog, and uses mPlayer, so it relies on onStart
     * having run.
     */
    private void alert(AlertDialog.Builder ad) {
        mPlayer.start();

        // VibrationEffect exists from API 26; both branches use the same pattern: wait 0 ms,
        // vibrate 100 ms, pause 200 ms, vibrate 300 ms, with -1 meaning no repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(new long[] {0, 100, 200, 300}, -1));
        } else {
            ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] {0, 100, 200, 300}, -1);
        }

        ad.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
            // Looks at the entry just before the current one.
            WebHistoryItem mHistoryItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1);
            // Going back never returns to the bundled START_PAGE; when that page is next, or there
            // is no history, the activity finishes instead.
            if (mWebView.canGoBack() && mHistoryItem !=null && !START_PAGE.equals(mHistoryItem.getUrl())) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each code re-runs the bridge action that asked for the permission once it is granted; a
        // denial shows the same settings hint.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    jsBridge.addContact(JsBridge.contactData);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                // Code 3 continues only when both requested permissions, at index 0 and 1, are
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    jsBridge.startCameraActivity(JsBridge.imageType);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    jsBridge.startCameraScan(JsBridge.scanType);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    jsBridge.pickContact();
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
