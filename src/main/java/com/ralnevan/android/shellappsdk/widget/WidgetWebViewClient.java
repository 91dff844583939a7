/*
 * Extends NgcoreWebViewClient to report page life-cycle events to a WidgetWebViewListener and to
 * handle one command path itself. resetPageState and finishPageLoad become onBackRequested and
 * onHideRequested; onPageFinished reports that loading ended and whether back history exists;
 * onReceivedError forwards the failing view. A "/dismiss_window" command dismisses through the
 * listener and may open an "sdk_out" url from the fragment in another app, and every other path
 * goes to the base handling. Mailto links are sent out as ACTION_SENDTO through the listener's
 * Activity.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.HashMap;

public class WidgetWebViewClient extends NgcoreWebViewClient {

    protected WidgetWebViewListener widgetListener;

    public WidgetWebViewClient(WebView webView, RalnevanContext context,
            WidgetWebViewListener listener) {
        super(webView, context);
        // The listener may be null, but only the two hooks below check for it.
        widgetListener = listener;
    }

    @Override
    protected void resetPageState() {
        // Only this method and finishPageLoad check widgetListener for null. The other callbacks
        // call it directly, so they need a non-null listener.
        if (widgetListener != null) {
            widgetListener.onBackRequested();
        }
    }

    @Override
    protected void handleNgcoreCommand(WebView view, String url, Bundle params) {
        Uri ngcoreURL = Uri.parse(url);
        if (ngcoreURL == null) {
            return;
        }
        if (ngcoreURL.getPath() == null) {
            return;
        }
        // Only the path picks the action; the scheme and host are not compared here.
        String path = ngcoreURL.getPath();
        AppLogger.verbose("WidgetWebViewClient", "handleNgcoreCommand(" + url + "): " + path);

        if (path.equals("/dismiss_window")) {
            // Dismissal happens before the fragment is read, so the window closes even when no ad
            // url follows or the ad url is rejected.
            widgetListener.onDismiss();

            // Check fragment for adURL
            String fragment = ngcoreURL.getEncodedFragment();
            if (fragment == null) {
                return;
            }
            HashMap<String, String> fragParams = parseQuery(fragment);
            // Every key other than "sdk_out" is ignored, and a HashMap keeps one value per key, so
            // at most one ad url is launched.
            for (String key : fragParams.keySet()) {
                if ("sdk_out".equals(key)) {
                    String adURL = fragParams.get(key);
                    Uri uri = Uri.parse(adURL);

                    // A url with no scheme, such as a bare relative path, is logged and dropped,
                    // and the method returns without launching anything.
                    if (uri == null || uri.getScheme() == null) {
                        AppLogger.warn("WidgetWebViewClient",
                                "Illegal url received as ad url:" + fragParams.get(key));
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // CATEGORY_BROWSABLE limits the match to activities that accept links opened
                    // from a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The intent stays implicit, so the system picks an app that accepts browsable
                    // links. When none does, the ad url is only logged.
                    intent.setComponent(null);
                    try {
                        // The WebView's own context starts the activity, not the listener's
                        // Activity as in handleMailtoLink.
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.warn("WidgetWebViewClient", "No app for ad url:" + adURL, e);
                    }

                }
            }

        } else {
            super.handleNgcoreCommand(view, url, params);
        }
    }

    @Override
    protected void finishPageLoad() {
        if (widgetListener != null) {
            widgetListener.onHideRequested();
        }
    }

    @Override
    protected void handleMailtoLink(String url) {
        // ACTION_SENDTO with the mailto uri as data lets a mail app take the address, and possibly
        // other fields, from that uri.
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(url));
        try {
            widgetListener.getActivity().startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.warn("WidgetWebViewClient", "No app for mail link:" + url, e);
        }
    }

    // ----------- webview client functions ------------------ //

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLogger.verbose("WidgetWebViewClient", "onPageFinished(" + url + ")");

        // Loading is reported as finished first, then the back state is read from the WebView
        // after the load, so the back button matches the history that now exists.
        widgetListener.onLoadingChanged(false);
        widgetListener.onBackEnabledChanged(view.canGoBack());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AppLogger.verbose("WidgetWebViewClient", "onPageStarted=" + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AppLogger.error("WidgetWebViewClient", "onReceivedError" + errorCode + ":" + description);
        AppLogger.verbose("WidgetWebViewClient", " in " + failingUrl);

        // The base handling and logging run before the listener is told, and the listener gets the
        // WebView, not the error code.
        widgetListener.onPageError(view);
    }

    /**
     * Callbacks from the client to its host; WidgetDialog implements them to cancel itself, drive
     * its progress indicator and back button, and supply its owner Activity.
     */
    public interface WidgetWebViewListener {
        void onDismiss();

        Activity getActivity();

        void onPageError(WebView webview);

        void onLoadingChanged(boolean isLoading);

        void onBackRequested();

        void onBackEnabledChanged(boolean hasBackHistory);

        void onHideRequested();

    }
}
