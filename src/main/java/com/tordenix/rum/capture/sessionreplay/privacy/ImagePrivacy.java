package com.tordenix.rum.capture.sessionreplay.privacy;

/**
 * How images are recorded: all shown, only large ones masked, or all masked.
 */
public enum ImagePrivacy {
    MASK_NONE,
    MASK_LARGE_ONLY,
    MASK_ALL
}
