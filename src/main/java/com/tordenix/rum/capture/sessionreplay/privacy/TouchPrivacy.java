package com.tordenix.rum.capture.sessionreplay.privacy;

/**
 * Whether touches are recorded.
 */
public enum TouchPrivacy {
    SHOW,
    HIDE
}
