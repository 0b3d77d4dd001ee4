package com.tordenix.rum.android.sdk.capture;

/**
 * Handed to each capture when it is made.
 */
public class CaptureContext {
}
