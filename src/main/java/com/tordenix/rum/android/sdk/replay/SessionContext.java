package com.tordenix.rum.android.sdk.replay;

import com.tordenix.rum.android.sdk.time.Clock;

import java.util.UUID;

/**
 * A replay session: its id and its start. current() gives the same session until startNew()
 * begins another one.
 */
public final class SessionContext {

    private static SessionContext current;

    private final String id;
    private final long startTime;

    private SessionContext(String id, long startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    /** The current session, begun on first use. */
    public static synchronized SessionContext current() {
        if (current == null) {
            current = new SessionContext(UUID.randomUUID().toString(), Clock.timestamp());
        }
        return current;
    }

    /** Ends the current session and begins a new one. */
    public static synchronized SessionContext startNew() {
        current = null;
        return current();
    }

    public String getId() {
        return id;
    }

    /** Wall-clock milliseconds at which the session began. */
    public long getStartTime() {
        return startTime;
    }
}
