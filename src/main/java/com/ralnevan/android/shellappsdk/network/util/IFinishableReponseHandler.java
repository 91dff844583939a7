package com.ralnevan.android.shellappsdk.network.util;

public interface IFinishableReponseHandler {
    void onFinish();
}
