/*
 * Routes each WebView resource request through an optional RequestInterceptor: a non-null response
 * from it is served, and a null interceptor or a null result falls back to WebViewClient's default
 * handling.
 */
package com.ralnevan.android.createjs;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class InterceptingWebViewClient extends WebViewClient {
    public interface RequestInterceptor {
        /**
         * Return null to let the WebView load the URL itself.
         */
        public WebResourceResponse intercept(String url);
    }

    private final RequestInterceptor handler;

    public InterceptingWebViewClient(RequestInterceptor handler) {
        this.handler = handler;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (handler != null) {
            WebResourceResponse intercepted = handler.intercept(url);
            if (intercepted != null) return intercepted;
        }
        return super.shouldInterceptRequest(view, url);
    }
}
