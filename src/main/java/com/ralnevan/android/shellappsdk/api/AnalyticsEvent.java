/*
 * Extends AdEvent with a request ID: a random UUID string made once per instance while fields
 * initialize, after the AdEvent constructor has validated the event ID.
 */
package com.ralnevan.android.shellappsdk.api;

import java.util.UUID;

public class AnalyticsEvent extends AdEvent {

    private static final long serialVersionUID = -1521149137871260703L;
    private String mRequestId = generateUUID();

    public AnalyticsEvent(String eventId) {
        super(eventId);
    }

    protected String generateUUID() {
        return UUID.randomUUID().toString();
    }

    String getRequestId() {
        return mRequestId;
    }

}
