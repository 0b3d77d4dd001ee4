package com.tordenix.rum.capture.sessionreplay.model;

/**
 * The kinds of wireframe; the value is the type name written to JSON.
 */
public enum WireframeType {
    SHAPE("shape"),
    TEXT("text"),
    IMAGE("image"),
    PLACEHOLDER("placeholder");

    private final String value;

    WireframeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
