package com.tordenix.rum.capture.sessionreplay.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One drawn element of a replay snapshot: its id, type, position and size in dp. Subclasses add
 * their own JSON and diff on top of the shared fields.
 */
public abstract class Wireframe {
    public final WireframeType type;
    public final long id;
    public int x;
    public int y;
    public int width;
    public int height;

    protected Wireframe(WireframeType type, long id, int x, int y, int width, int height) {
        this.type = type;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public long getId() {
        return id;
    }

    public WireframeType getType() {
        return type;
    }

    /**
     * The shared fields: id, position, size and type.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        json.put("type", type.getValue());
        return json;
    }

    /**
     * The shared fields that changed since the old frame, or null when none did. A null old frame
     * counts every field as changed.
     */
    public Map<String, Object> diff(Wireframe oldWireframe) throws JSONException {
        return diffBase(oldWireframe, null);
    }

    /**
     * Adds the changed shared fields to diff, which may be null; returns the diff, still null when
     * nothing changed.
     */
    protected final Map<String, Object> diffBase(Wireframe old, Map<String, Object> diff) {
        if (old != null && old.type != type) {
            diff = putDiff(diff, "type", type.getValue());
        }
        diff = putDiffIfChanged(diff, "x", old == null ? null : old.x, x);
        diff = putDiffIfChanged(diff, "y", old == null ? null : old.y, y);
        diff = putDiffIfChanged(diff, "width", old == null ? null : old.width, width);
        diff = putDiffIfChanged(diff, "height", old == null ? null : old.height, height);
        return diff;
    }

    /**
     * Puts one changed value, creating the diff on first use with this wireframe's id and type so
     * it says which wireframe it updates.
     */
    protected final Map<String, Object> putDiff(Map<String, Object> diff, String key, Object value) {
        if (diff == null) {
            diff = new LinkedHashMap<>();
            diff.put("id", id);
            diff.put("type", type.getValue());
        }
        diff.put(key, value);
        return diff;
    }

    /**
     * Puts the new value only when it differs from the old one; a value that became null is put
     * as JSON null.
     */
    protected final Map<String, Object> putDiffIfChanged(Map<String, Object> diff, String key,
                                                         Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return diff;
        }
        return putDiff(diff, key, newValue == null ? JSONObject.NULL : newValue);
    }

    /** Whether an optional part is present in both frames or absent in both. */
    protected final boolean samePresence(boolean hadOld, boolean hasNew) {
        return hadOld == hasNew;
    }
}
