/*
 * Sets up the SDK for a host screen and shows the game in an SDK web view. onCreate takes the
 * context from RalnevanContext.getInstance, gives it the client credentials and dialog styles,
 * binds a new RalnevanWebView to it and loads the URL from the EXTRA_GAME_URL extra. Only after
 * that does it pass the launch intent to the context's callback receiver, and onNewIntent passes
 * each later intent the same way.
 */
package com.ralnevan.android.shellappsdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.AttrResources;
import com.ralnevan.android.shellappsdk.R;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

/**
 * An example host app: the host's part of starting the SDK, and no more.
 */
public class ExampleHostActivity extends Activity {

    public static final String CLIENT_ID = "12345-example";
    public static final String CLIENT_SECRET = "example-client-secret";
    /** The game page to load. */
    public static final String EXTRA_GAME_URL = "game_url";

    private RalnevanContext ralnevanContext;
    private RalnevanWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ralnevanContext = RalnevanContext.getInstance(this);
        ralnevanContext.setClientCredentials(CLIENT_ID, CLIENT_SECRET);
        // These are static fields of AttrResources, written again on every onCreate.
        AttrResources.Attr.RalnevanSASFullscreenDialog = R.style.RalnevanSASFullscreenDialog;
        AttrResources.Attr.RalnevanSASProductChooserDialog = R.style.RalnevanSASProductChooserDialog;

        webView = new RalnevanWebView(this);
        webView.setRalnevanContext(ralnevanContext);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_GAME_URL));

        ralnevanContext.getCallbackIntentReceiver().onReceiveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so code that reads it later sees this intent and not the launch
        // one.
        setIntent(intent);
        ralnevanContext.getCallbackIntentReceiver().onReceiveIntent(intent);
    }

    public RalnevanWebView getWebView() {
        return webView;
    }
}
