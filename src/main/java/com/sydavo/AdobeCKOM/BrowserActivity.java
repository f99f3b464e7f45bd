/*
 * Shows a single URL, passed in the "url" extra, inside a SwipeWebView and keeps every link it
 * follows inside that same view. The back key walks the view's history first. Once the history is
 * used up, or the back or home control is pressed, the activity finishes with result code 1 and a
 * "goHome" flag for the activity that started it.
 */
package com.sydavo.AdobeCKOM;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sydavo.webview.SwipeWebView;

public class BrowserActivity extends AppCompatActivity {

    private static final String TAG = BrowserActivity.class.getSimpleName();

    SwipeRefreshLayout mSwipe = null;
    FrameLayout mFrame = null;
    WebView mWebView = null;
    ImageView mMask = null;
    /**
     * Static, so it holds the URL of the most recently opened BrowserActivity and other classes
     * can read it.
     */
    public static String FIRST_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mMask = (ImageView) findViewById(R.id.mask);

        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mWebView = new SwipeWebView(this, mMask, mSwipe);

        mFrame = (FrameLayout) findViewById(R.id.frame);
        // Inserted at child index 0, so the web view is drawn beneath the frame's other children,
        // such as the mask.
        mFrame.addView(mWebView, 0);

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

            // Any URL, whether on-site or not, is loaded into this view, and returning true stops
            // the WebView from handling the navigation itself.
            private boolean handleUri(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Requires the starting intent to carry extras, and the URL is read from the "url" key.
        FIRST_PAGE = getIntent().getExtras().getString("url");
        Log.e(TAG, FIRST_PAGE);
        mWebView.loadUrl(FIRST_PAGE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one page back while history exists; otherwise it leaves without asking for the
        // start page to reload.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onNavClicked(false);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onHomeClicked(View view) {
        onNavClicked(true);
    }

    public void onBackClicked(View view) {
        onNavClicked(false);
    }

    void onNavClicked(boolean goHome) {
        // Return to main activity, telling it whether to reload the start page

        Intent i = new Intent();
        i.putExtra("goHome", goHome);
        // MainActivity reads the "goHome" extra when its request code 1 returns.
        setResult(1, i);
        finish();
    }
}
