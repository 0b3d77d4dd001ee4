package com.tordenix.rum.capture.sessionreplay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wireframe drawn as a labelled box in place of content that is not recorded.
 */
public class PlaceholderWireframe extends Wireframe {
    public String label;

    public PlaceholderWireframe(long id, int x, int y, int width, int height) {
        super(WireframeType.PLACEHOLDER, id, x, y, width, height);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (label != null) {
            json.put("label", label);
        }
        return json;
    }
}
