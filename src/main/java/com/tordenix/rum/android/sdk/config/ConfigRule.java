package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * One host rule: how the host is matched ("equals"), the host, the sample rate as a percentage
 * (0 to 100) and the tracing headers to send ("w3c" or "sw8").
 */
public class ConfigRule {
    private final String matchType;
    private final String value;
    private final double sampleRate;
    private final List<String> tracingHeaders;

    public ConfigRule(String matchType, String value, double sampleRate, List<String> tracingHeaders) {
        this.matchType = matchType;
        this.value = value;
        this.sampleRate = sampleRate;
        this.tracingHeaders = tracingHeaders;
    }

    public String getMatchType() {
        return matchType;
    }

    public String getValue() {
        return value;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public List<String> getTracingHeaders() {
        return tracingHeaders;
    }
}
