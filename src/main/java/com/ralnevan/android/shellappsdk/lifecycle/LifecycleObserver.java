package com.ralnevan.android.shellappsdk.lifecycle;

import android.content.Context;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sessions registered with it. Removing a session that is not registered does nothing,
 * since RalnevanSession.detach runs after every state change.
 */
public class LifecycleObserver {
    private final List<RalnevanSession> sessions = new ArrayList<RalnevanSession>();

    public LifecycleObserver(Context context) {
    }

    public void addSession(RalnevanSession session) {
        sessions.add(session);
    }

    public void removeSession(RalnevanSession session) {
        sessions.remove(session);
    }
}
