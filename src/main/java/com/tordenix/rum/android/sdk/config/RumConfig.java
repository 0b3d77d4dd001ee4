package com.tordenix.rum.android.sdk.config;

/**
 * The RUM configuration the caller gives the SDK: the service name and instance that trace
 * headers carry, and the resource rules.
 */
public class RumConfig {
    private String serviceName;
    private String serviceInstance;
    private ResourceConfig resourceConfig;

    public RumConfig() {
    }

    public String getServiceName() {
        return serviceName;
    }

    public RumConfig setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public String getServiceInstance() {
        return serviceInstance;
    }

    public RumConfig setServiceInstance(String serviceInstance) {
        this.serviceInstance = serviceInstance;
        return this;
    }

    public ResourceConfig getResourceConfig() {
        return resourceConfig;
    }

    public RumConfig setResourceConfig(ResourceConfig resourceConfig) {
        this.resourceConfig = resourceConfig;
        return this;
    }
}
