package com.ralnevan.android.shellappsdk.api;

/**
 * The launch event sent once per install by AdEventReporter.
 */
public class LaunchEvent extends AdEvent {

    private static final long serialVersionUID = 1L;

    public LaunchEvent(String eventId) {
        super(eventId);
    }
}
