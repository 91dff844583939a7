/*
 * Holds the ID of an ad event and keeps it valid: both the constructor and the setter reject a
 * null or empty ID and any ID starting with an underscore by throwing IllegalArgumentException.
 */
package com.ralnevan.android.shellappsdk.api;

import android.text.TextUtils;

import java.io.Serializable;

public class AdEvent implements Serializable {

    private static final long serialVersionUID = -1324352844178350849L;
    protected String mEventId;

    public AdEvent(String eventId) {
        validateEventId(eventId);
        mEventId = eventId;
    }

    /**
     * TextUtils.isEmpty is also true for null, so a null ID fails the first check before
     * startsWith could throw.
     */
    private void validateEventId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        if (eventId.startsWith("_")) {
            throw new IllegalArgumentException("eventId which starts with '_' is reserved by SDK");
        }
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        validateEventId(eventId);
        mEventId = eventId;
    }
}
