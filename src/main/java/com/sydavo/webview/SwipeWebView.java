/*
 * Combines a WebView with a SwipeRefreshLayout and a covering mask image to show page loading and
 * pull-to-refresh. A pull either reloads the current page or loads failingUrl, and load progress
 * drives the spinner and mask until progress reaches 100. Scrolling enables refresh only at the
 * top of the page. The single-argument constructor skips this setup and leaves the layout and mask
 * null.
 */
package com.sydavo.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

public class SwipeWebView extends WebView
{
    private static final String TAG = SwipeWebView.class.getSimpleName();

    private ImageView mMask;
    protected SwipeRefreshLayout mSwipe;
    /**
     * Refers to this view itself.
     */
    private SwipeWebView mWebView;
    /**
     * When this is not empty, the next pull loads this URL instead of reloading.
     */
    public String failingUrl = "";

    public SwipeWebView(Context context)
    {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public SwipeWebView(Context context, final ImageView mask, SwipeRefreshLayout swipe)
    {
        super(context);
        mWebView = this;
        mMask = mask;
        // The empty listener makes the mask clickable, so taps on it are consumed and do not reach
        // the views beneath.
        mMask.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {

            }
        });
        mSwipe = swipe;

        mSwipe.setColorSchemeColors(Color.parseColor("#d1242a"), Color.parseColor("#000000"));
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mMask.setVisibility(View.VISIBLE);
                if (mWebView != null)
                {
                    if (failingUrl.isEmpty())
                        reload();
                    else
                    {
                        String failedUrl = failingUrl;
                        // Cleared before loading, so a later pull does a normal reload unless
                        // failingUrl is set again.
                        failingUrl = "";
                        loadUrl(failedUrl);
                    }
                }
            }
        });
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                Log.e(TAG, "onProgressChanged: " + progress);
                // At 100 the spinner stops and the mask hides; below 100 both start only once per
                // load, while the layout is not yet refreshing.
                if (progress == 100)
                {
                    mSwipe.setRefreshing(false);
                    mMask.setVisibility(View.GONE);
                }
                else if (!mSwipe.isRefreshing())
                {
                    mMask.setVisibility(View.VISIBLE);
                    mSwipe.setRefreshing(true);
                }

                super.onProgressChanged(view, progress);
            }

            @Override
            public void onRequestFocus(WebView view)
            {
                super.onRequestFocus(view);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // A view built with the single-argument constructor has no refresh layout to switch.
        if (mSwipe == null)
            return;
        // Enables pull-to-refresh only when the page is scrolled to the very top.
        if (getScrollY() == 0)
            mSwipe.setEnabled(true);
        else
            mSwipe.setEnabled(false);
    }
}
