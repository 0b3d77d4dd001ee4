package com.tordenix.rum.capture.sessionreplay.privacy;

/**
 * The overall privacy level; each one presets the text, image and touch levels.
 */
public enum SessionReplayPrivacy {
    ALLOW,
    MASK_USER_INPUT,
    MASK
}
