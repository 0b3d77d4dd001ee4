package com.tordenix.rum.android.sdk.config;

/**
 * The service name and instance that trace headers carry, taken from the RUM configuration. Null
 * when there is no configuration.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getServiceName(RumConfig config) {
        return config == null ? null : config.getServiceName();
    }

    public static String getServiceInstance(RumConfig config) {
        return config == null ? null : config.getServiceInstance();
    }
}
