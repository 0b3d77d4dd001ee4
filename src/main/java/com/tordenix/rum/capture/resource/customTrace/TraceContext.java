/*
 * Immutable value built in one step by the constructor, which stores the ids, protocol and sampled
 * flag without checking them; TraceIdGenerator can validate ids for either protocol.
 */
package com.tordenix.rum.capture.resource.customTrace;

/**
 * A caller's distributed trace context: trace and span ids, protocol, and sampled (0 or 1).
 */
public class TraceContext {
    private final String traceId;
    private final String spanId;
    private final TraceProtocol protocol;
    /**
     * Stored as given; the constructor does not limit it to 0 or 1.
     */
    private final int sampled;

    public TraceContext(String traceId, String spanId, TraceProtocol protocol, int sampled) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.protocol = protocol;
        this.sampled = sampled;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public TraceProtocol getProtocol() {
        return protocol;
    }

    public int getSampled() {
        return sampled;
    }
}
