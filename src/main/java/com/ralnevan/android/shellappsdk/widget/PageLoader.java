package com.ralnevan.android.shellappsdk.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebViewClient;

/**
 * Base of the widget and chooser page clients. It extends RalnevanWebViewClient, so these pages
 * reach the JS bridge through its shouldOverrideUrlLoading.
 */
public abstract class PageLoader extends RalnevanWebViewClient {

    public PageLoader() {
        super();
    }

    /**
     * Page load events reported to the caller of a load.
     */
    public interface LoadCallback {
        public boolean shouldOverrideUrlLoading(WebView view, String url);
        public void onPageFinished(WebView view, String url);
        public void onPageStarted(WebView view, String url, Bitmap favicon);
        public void onLoadError(WebView view, int errorCode, String description, String failingUrl);
    }
}
