package com.tordenix.rum.android.sdk.replay;

import java.util.UUID;

/**
 * A replay session and its id. current() gives the same session each time.
 */
public final class SessionContext {

    private static SessionContext current;

    private final String id;

    private SessionContext(String id) {
        this.id = id;
    }

    /** The current session, begun on first use. */
    public static synchronized SessionContext current() {
        if (current == null) {
            current = new SessionContext(UUID.randomUUID().toString());
        }
        return current;
    }

    public String getId() {
        return id;
    }
}
