package com.tordenix.rum.android.sdk.drawable;

/**
 * An encoded image: an id derived from its content, its name and its encoded size in bytes.
 */
public class ImageResource {
    private final String resourceId;
    private final String resourceName;
    private final int size;

    public ImageResource(String resourceId, String resourceName, int size) {
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.size = size;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public int getSize() {
        return size;
    }
}
