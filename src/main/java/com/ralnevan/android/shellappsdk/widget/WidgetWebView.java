/*
 * Builds a bridged web view for widget content: scrollbars hidden, JavaScript and DOM storage on,
 * filling its parent, tied to the hosting activity's context, with one bridge handler registered.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.bridgehandler.OpenUrlInBrowserHandler;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

public class WidgetWebView extends JSBridgingWebView
{
    @SuppressLint("SetJavaScriptEnabled")
    public WidgetWebView(Context context)
    {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setLayoutParams(FULL_SIZE_PARAMS);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        setRalnevanContext(RalnevanContext.getInstance((Activity) context));
        registerBridgeHandlers();
    }

    private void registerBridgeHandlers()
    {
        // The only bridge name this view subscribes, tied to the handler class for opening URLs in
        // a browser.
        subscribeHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserHandler.class);
    }

    private static final FrameLayout.LayoutParams FULL_SIZE_PARAMS = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
}
