/*
 * Base class for the bridge handlers. handle stores the web view, request params and result
 * callback, and the getters read them back later. A subclass must call super.handle before it uses
 * getContext, getParams, getCallback or getSession, because getContext reads from the stored web
 * view. getSession looks up the session from the web view's Android context each time it is
 * called.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public abstract class BridgeAction implements BridgeHandler {
    private JSBridgingWebView webView;

    private JSONObject params;

    private AppHelper callback;

    public JSBridgingWebView getWebView() {
        return this.webView;
    }

    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
        this.webView = webView;
        this.params = params;
        this.callback = callback;
    }

    public RalnevanContext getContext() {
        return this.webView.getRalnevanContext();
    }

    public JSONObject getParams() {
        return this.params;
    }

    public AppHelper getCallback() {
        return this.callback;
    }

    public RalnevanSession getSession() {
        return RalnevanSession.getInstance(getWebView().getContext());
    }
}
