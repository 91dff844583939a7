package com.ralnevan.android.shellappsdk.network.util;

public interface IFinishableResponseHandler {
    void onFinish();
}
