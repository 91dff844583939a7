package com.ralnevan.android.shellappsdk.widget;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebChromeClient;

/**
 * Chrome client of the widget and product chooser dialogs.
 */
public class WidgetChromeClient extends RalnevanWebChromeClient {

    public WidgetChromeClient() {
        super();
    }
}
