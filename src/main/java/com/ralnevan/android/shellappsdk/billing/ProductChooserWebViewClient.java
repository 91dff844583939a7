package com.ralnevan.android.shellappsdk.billing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.NgcoreWebViewClient;

/**
 * Web view client for the product chooser. A navigation to a Ralnevan-scheme URL counts as a chosen
 * product, and load errors on other URLs are passed to the callback.
 */
public class ProductChooserWebViewClient extends NgcoreWebViewClient {

    public interface ProductChooserCallback {
        public void onUrlHandled();
        public void onLoadFailed(int errorCode, String description);
    }
    
    // Callback to notify ProductChooserDialog.
    protected ProductChooserCallback callback;
    private RalnevanSession session;
    
    public ProductChooserWebViewClient(
            WebView rootWebView,
            RalnevanContext ralnevanContext,
            RalnevanSession session,
            ProductChooserCallback callback) {
        super(rootWebView, ralnevanContext);
        this.callback = callback;
        this.session = session;
    }

    /**
     * Left empty so the base class's page-state reset does nothing for this page.
     */
    @Override
    protected void resetPageState() {}
    
    @Override
    protected void handleNgcoreCommand(WebView view, String url, Bundle parameters) {
        Uri uri = Uri.parse(url);
        if (uri == null) { return; }
        String path = uri.getPath();
        // Commands whose URL has no path are dropped before they reach the base handler.
        if (path == null) { return; }
        super.handleNgcoreCommand(view, url, parameters);
    }
    
    /**
     * Left empty so the base class's finish step does not run for this page.
     */
    @Override
    protected void finishPageLoad() {}
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLogger.verbose("ProductChooserWebViewClient", "onPageFinished(" + url + ")");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLogger.verbose("ProductChooserWebViewClient", "onPageStarted=" + url);
        super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Uri uri = Uri.parse(failingUrl);
        // Failures on Ralnevan-scheme URLs for the session user return before logging and before the
        // callback, so they never surface as load errors.
        if (ShellUtils.isRalnevanScheme(session.getClientId(), uri)) {
            // Errors on ralnevan scheme urls are ignored.
            return;
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        AppLogger.error("ProductChooserWebViewClient", "onReceivedError" + errorCode + ":" + description);
        AppLogger.verbose("ProductChooserWebViewClient", " in " + failingUrl);
        if (callback != null) {
            // ProductChooser fails to load.
            callback.onLoadFailed(errorCode, description);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLogger.verbose("ProductChooserWebViewClient", "shouldOverrideUrlLoading=" + url);
        
        Uri uri = Uri.parse(url);
        
        // A Ralnevan-scheme URL is consumed rather than loaded and reported as handled. Every other
        // URL goes to the base client.
        if (ShellUtils.isRalnevanScheme(session.getClientId(), uri)) {
            if (callback != null) {
                callback.onUrlHandled();
            }
            return true;
        } else {
        	return super.shouldOverrideUrlLoading(view, url);
		}
    }

}
