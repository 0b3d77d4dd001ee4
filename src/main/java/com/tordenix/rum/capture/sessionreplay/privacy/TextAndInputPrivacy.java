package com.tordenix.rum.capture.sessionreplay.privacy;

/**
 * How text is recorded: only sensitive inputs masked, every input masked, or all text masked.
 */
public enum TextAndInputPrivacy {
    MASK_SENSITIVE_INPUTS,
    MASK_ALL_INPUTS,
    MASK_ALL
}
