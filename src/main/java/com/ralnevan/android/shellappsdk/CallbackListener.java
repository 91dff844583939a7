package com.ralnevan.android.shellappsdk;

import android.net.Uri;

/**
 * Listener of CallbackIntentReceiver; the subject is the path of the received URI.
 */
public interface CallbackListener {
    void onCallback(String subject, Uri data);

    void onCancel();
}
