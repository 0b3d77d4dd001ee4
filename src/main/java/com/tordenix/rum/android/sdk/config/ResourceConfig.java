package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * The resource part of the RUM configuration: the host rules, in order.
 */
public class ResourceConfig {
    private final List<ConfigRule> rules;

    public ResourceConfig(List<ConfigRule> rules) {
        this.rules = rules;
    }

    public List<ConfigRule> getRules() {
        return rules;
    }
}
