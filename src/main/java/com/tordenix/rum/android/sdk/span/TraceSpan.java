/*
 * Holds one span's name, ids, attributes, end time and attached resource bean. The ids stay
 * settable after construction so ids from a trace header the request already carries can replace
 * the generated ones. Attribute access is synchronized on the span; the other fields are plain.
 */
package com.tordenix.rum.android.sdk.span;

import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A span: its name, trace and span ids, attributes, end time (wall-clock milliseconds; 0 until
 * the span ends) and the resource bean attached to it, if any.
 */
public class TraceSpan {
    private final String name;
    private String traceId;
    private String spanId;
    /**
     * LinkedHashMap keeps attributes in the order they were added, and getAttributes keeps that
     * order.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private long endTime;
    private ResourceBean resourceBean;

    public TraceSpan(String name, String traceId, String spanId) {
        this.name = name;
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getName() {
        return name;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Replacing the id lets the span join a trace the request already carries instead of the one
     * generated for it.
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public synchronized void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public synchronized Map<String, Object> getAttributes() {
        // Returns an unmodifiable copy taken under the lock, so callers can iterate it while other
        // threads keep adding attributes.
        return Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ResourceBean getResourceBean() {
        return resourceBean;
    }

    public void setResourceBean(ResourceBean resourceBean) {
        this.resourceBean = resourceBean;
    }
}
