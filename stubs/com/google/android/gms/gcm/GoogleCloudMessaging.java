/*
 * Stand-in for Google Cloud Messaging of Google Play Services (play-services-gcm, an AAR from
 * Google's own repository; the GCM service itself is shut down). Holds only the members the SDK
 * calls: register hands back a registration id made from the sender id and a random UUID, and
 * getMessageType reads the intent's "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
