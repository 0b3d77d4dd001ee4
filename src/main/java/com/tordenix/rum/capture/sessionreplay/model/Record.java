package com.tordenix.rum.capture.sessionreplay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the session replay records: each has the wall-clock time it happened at.
 */
public abstract class Record {
    public final long timestamp;

    protected Record(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract JSONObject toJson() throws JSONException;
}
