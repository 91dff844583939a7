package com.ralnevan.android.shellappsdk.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Implemented by the host to take over received pushes or adjust the notification before it is
 * posted.
 */
public interface RemoteNotificationClient {

    /**
     * Returns true to consume the push, so no listener or default notification runs.
     */
    boolean handleMessage(Context context, Intent intent);

    void tweakNotification(Notification notification, Context context, Intent intent);
}
