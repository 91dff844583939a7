/*
 * Callback that receives a pushed message's context and intent.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;

public interface RemoteNotificationListener {
    void handleReceive(Context context, Intent intent);
}
