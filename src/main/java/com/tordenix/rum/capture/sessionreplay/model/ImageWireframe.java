package com.tordenix.rum.capture.sessionreplay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wireframe for an image: its resource, or a placeholder when the image could not be had.
 */
public class ImageWireframe extends Wireframe {
    public boolean placeholder = true;
    public String resourceId;
    public String resourceName;

    public ImageWireframe(long id, int x, int y, int width, int height) {
        super(WireframeType.IMAGE, id, x, y, width, height);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("placeholder", placeholder);
        if (resourceId != null) {
            json.put("resourceId", resourceId);
        }
        if (resourceName != null) {
            json.put("resourceName", resourceName);
        }
        return json;
    }
}
