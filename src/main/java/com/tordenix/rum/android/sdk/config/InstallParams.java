package com.tordenix.rum.android.sdk.config;

/**
 * Handed to a capture's install and uninstall.
 */
public class InstallParams {
}
