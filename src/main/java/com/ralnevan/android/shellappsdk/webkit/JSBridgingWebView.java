/*
 * WebView that wires a JSBridge into its RalnevanWebViewClient so that page messages reach native
 * BridgeHandler classes. Construction, skipped in layout edit mode, creates the bridge, installs
 * both clients and turns on JavaScript and DOM storage. From Lollipop on it also allows mixed
 * content in compatibility mode and third-party cookies. subscribeHandler maps a method name to a
 * handler class, and each incoming message gets a new handler whose result goes back through the
 * bridge response.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.bridgehandler.AppHelper;
import com.ralnevan.android.shellappsdk.bridgehandler.BridgeHandler;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import org.json.JSONObject;

public class JSBridgingWebView extends WebView {

    private JSBridge jsBridge;
    /**
     * Stays null until setRalnevanContext is called; handlers and subclasses read it through the
     * getter.
     */
    private RalnevanContext ralnevanContext;

    private static final String T = "JSBridgingWebView";

    public JSBridgingWebView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    public JSBridgingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    public JSBridgingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initBridge(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableMixedContent() {
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initBridge(Context context) {
        // Must come before setWebViewClient, because that override hands this bridge to the
        // client.
        jsBridge = new JSBridge();

        CookieSyncManager.createInstance(context);

        setWebChromeClient(new RalnevanWebChromeClient());
        setWebViewClient(new RalnevanWebViewClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Both settings are API 21 calls, so they sit behind this check in @TargetApi helpers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableMixedContent();
            enableThirdPartyCookies();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableThirdPartyCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    public JSBridge getJSBridge() {
        return jsBridge;
    }

    public RalnevanContext getRalnevanContext() {
        return this.ralnevanContext;
    }

    public void setRalnevanContext(RalnevanContext context) {
        this.ralnevanContext = context;
    }

    public void subscribeHandler(final String method, final Class<? extends BridgeHandler> handlerClass) {
        // The boolean from subscribe is ignored, so subscribing a name twice keeps the first
        // handler class.
        getJSBridge().subscribe(method, new JSBridgeCallback() {
            @Override
            public void handleMessage(String method, JSONObject msg,
                    final JSBridgeResponse response) {
                // Each message gets a new handler, so no handler state carries over between calls.
                // newInstance needs an accessible no-argument constructor, and a failure surfaces
                // as a RuntimeException on the thread delivering the message.
                BridgeHandler handler = JSBridgingWebView.instantiateHandler(handlerClass);
                handler.handle(JSBridgingWebView.this, msg, new AppHelper() {
                    @Override
                    public void onResult(JSONObject result) {
                        response.submit(result);
                    }
                });
            }
        });
    }

    private static BridgeHandler instantiateHandler(Class<? extends BridgeHandler> handlerClass) {
        try {
            return handlerClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client == null) {
            super.setWebChromeClient(null);
        } else if (client instanceof RalnevanWebChromeClient) {
            super.setWebChromeClient(client);
        } else {
            // Other client types are still installed; only the log records the mismatch.
            AppLogger.error(T, "Argument should be an instance of " + RalnevanWebChromeClient.class.getName());
            super.setWebChromeClient(client);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        RalnevanWebViewClient castedClient;
        if (client == null) {
            castedClient = null;
        } else if (client instanceof RalnevanWebViewClient) {
            castedClient = (RalnevanWebViewClient)client;
            castedClient.setBridge(jsBridge);
        } else {
            // Only RalnevanWebViewClient can receive the bridge and route bridge URLs, so any
            // other client type is refused instead of being installed.
            throw new ClassCastException("Argument must be an instance of " + RalnevanWebViewClient.class.getName());
        }
        super.setWebViewClient(castedClient);
    }
}
