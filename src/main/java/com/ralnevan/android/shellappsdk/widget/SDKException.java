package com.ralnevan.android.shellappsdk.widget;

/**
 * Checked error of the widget and purchase flows.
 */
public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
