package com.ralnevan.android.shellappsdk.webkit;

public interface JSBridgeVerifyURLCallback {
    boolean verify(String callerUrl);
}
