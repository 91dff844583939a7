/*
 * Shows a web page inside a dialog owned by an Activity. The constructor builds a DashboardView
 * container, wires its WebView to a WidgetWebViewClient and a WidgetChromeClient, and makes the
 * container the dialog's content. Web client callbacks drive the container: a back request shows
 * progress, a finished load hides it, back history toggles the back button, and a dismiss command
 * cancels the dialog, as a back-to-game click also does. While the dialog is showing, key events
 * go to the container first.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLogger;

public class WidgetDialog extends Dialog {

    private RalnevanContext ralnevanContext;

    private boolean pageLoaded;

    private DashboardView container;
    private WidgetWebViewClient webViewClient;
    private WidgetChromeClient chromeClient;

    public WidgetDialog(Activity owner, RalnevanContext context) {
        super(owner, DashboardView.getDialogTheme(owner));

        // setupWebView reads the owner back through getOwnerActivity, so this call must come
        // first; otherwise setup returns early and container and webViewClient stay null.
        setOwnerActivity(owner);
        this.ralnevanContext = context;

        setupWebView();
        onInit();
    }

    private void onInit() { }

    /**
     * When there is no owner, only an error is logged, and every later method that touches
     * container or webViewClient needs this setup to have finished.
     */
    private void setupWebView() {
        Activity owner = getOwnerActivity();
        if (owner == null) {
            AppLogger.error("WidgetDialog",
                    "Failed to initialize WidgetDialog due to an internal error.");
            return;
        }

        container = new DashboardView(owner);
        // Both the back-to-game button and the web client's dismiss path end in cancel(), so they
        // close the dialog the same way.
        container.setOnBackToGameClickedListener(new DashboardView.BackToGameListener() {

            @Override
            public void onBackToGame(DashboardView source) {
                cancel();
            }
        });

        webViewClient = new WidgetWebViewClient(container.getWebView(), ralnevanContext,
                new WidgetWebViewClient.WidgetWebViewListener() {

                    @Override
                    public void onDismiss() {
                        cancel();
                    }

                    @Override
                    public Activity getActivity() {
                        // The web client uses this Activity to start the mail intent for mailto
                        // links.
                        return getOwnerActivity();
                    }

                    @Override
                    public void onPageError(WebView webview) {
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        pageLoaded = true;
                    }

                    @Override
                    public void onBackRequested() {
                        // The web client calls this from resetPageState when a page's state is
                        // reset, so the progress indicator appears at that point.
                        container.showProgress();
                    }

                    @Override
                    public void onBackEnabledChanged(boolean hasBackHistory) {
                        if (container != null) {
                            container.setBackButtonEnabled(hasBackHistory);
                        }
                    }

                    @Override
                    public void onHideRequested() {
                        // Paired with showProgress above; it runs from the web client's
                        // finishPageLoad.
                        container.hideProgress();
                    }
                });

        container.getWebView().setWebViewClient(webViewClient);

        chromeClient = new WidgetChromeClient();
        container.getWebView().setWebChromeClient(chromeClient);
        AppLogger.debug("WidgetDialog", "mwebviewclient init");

        setContentView(container, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    public void clearHistory() {
        container.getWebView().clearHistory();
    }

    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    /**
     * Loading is handed to the web client, which passes the optional callback along with the url;
     * the one-argument overload passes null.
     */
    public void loadUrl(String url, PageLoader.LoadCallback listener) {
        webViewClient.loadUrlWithListener(url, listener);
        pageLoaded = true;
    }

    public WebView getWebView() {
        return container.getWebView();
    }

    public void setUserAgent(String userAgent) {
        container.getWebView().getSettings().setUserAgentString(userAgent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The container gets first refusal only while the dialog is visible; anything it does not
        // consume falls through to the standard Dialog handling, such as back-key cancel.
        if (isShowing() && container.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the dialog does not cancel it.
        setCanceledOnTouchOutside(false);
    }
}
