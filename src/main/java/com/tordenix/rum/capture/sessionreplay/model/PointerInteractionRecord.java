/*
 * Describes one pointer event for session replay and writes it as JSON. The two enums turn event
 * and pointer kinds into the lowercase strings the JSON carries. toJson builds a fresh object, so
 * a DOWN touch with pointerId 0 at 120, 340 gives type pointerInteraction, pointerEventType down,
 * pointerType touch, x 120 and y 340, plus the timestamp.
 */
package com.tordenix.rum.capture.sessionreplay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pointer going down, moving or going up, at x and y in dp screen coordinates.
 */
public class PointerInteractionRecord extends Record {

    public enum PointerEventType {
        /**
         * Each constant's value is the lowercase string written as pointerEventType.
         */
        DOWN("down"), MOVE("move"), UP("up");

        private final String value;

        PointerEventType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PointerType {
        /**
         * TOUCH is the only pointer type, so pointerType is always written as touch.
         */
        TOUCH("touch");

        private final String value;

        PointerType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public final PointerEventType pointerEventType;
    public final int pointerId;
    public final PointerType pointerType;
    public final long x;
    public final long y;

    public PointerInteractionRecord(long timestamp, PointerEventType pointerEventType, int pointerId,
                                    PointerType pointerType, long x, long y) {
        super(timestamp);
        this.pointerEventType = pointerEventType;
        this.pointerId = pointerId;
        this.pointerType = pointerType;
        this.x = x;
        this.y = y;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The type string is fixed here, since Record's toJson is abstract and gives no shared
        // fields to start from.
        json.put("type", "pointerInteraction");
        json.put("timestamp", timestamp);
        json.put("pointerEventType", pointerEventType.getValue());
        json.put("pointerId", pointerId);
        json.put("pointerType", pointerType.getValue());
        json.put("x", x);
        json.put("y", y);
        return json;
    }
}
