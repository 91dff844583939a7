package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebChromeClient;

public class RalnevanWebChromeClient extends WebChromeClient {
    public RalnevanWebChromeClient() {
        super();
    }
}
