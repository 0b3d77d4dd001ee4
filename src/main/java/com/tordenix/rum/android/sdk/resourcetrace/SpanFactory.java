package com.tordenix.rum.android.sdk.resourcetrace;

import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.capture.resource.customTrace.TraceIdGenerator;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps started spans under their keys until they end. Ended spans wait, with their beans, for
 * the uploader to take them.
 */
public class SpanFactory {

    public static final class Holder {
        public static final SpanFactory INSTANCE = new SpanFactory();
    }

    private final Map<String, TraceSpan> startedSpans = new ConcurrentHashMap<>();
    private final List<TraceSpan> endedSpans = new ArrayList<>();

    private SpanFactory() {
    }

    /**
     * Starts a span with new W3C-form trace and span ids and the given attributes (may be null),
     * kept under the key. Returns null when there is no key.
     */
    public TraceSpan createSpan(String key, String name, Map<String, Object> attributes) {
        if (key == null) {
            return null;
        }
        TraceSpan span = new TraceSpan(name,
                TraceIdGenerator.generateTraceId(),
                TraceIdGenerator.generateSpanId());
        if (attributes != null) {
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                span.addAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        startedSpans.put(key, span);
        return span;
    }

    public void attachBean(String key, ResourceBean bean) {
        TraceSpan span = startedSpans.get(key);
        if (span != null) {
            span.setResourceBean(bean);
        }
    }

    /**
     * Stamps the span's end and moves it to the ended spans. A key with no started span is
     * ignored.
     */
    public void endSpan(String key) {
        TraceSpan span = startedSpans.remove(key);
        if (span == null) {
            return;
        }
        span.setEndTime(System.currentTimeMillis());
        synchronized (endedSpans) {
            endedSpans.add(span);
        }
    }

    /**
     * Returns the ended spans in the order they ended and removes them, as an upload takes them.
     */
    public List<TraceSpan> drainEndedSpans() {
        synchronized (endedSpans) {
            List<TraceSpan> spans = new ArrayList<>(endedSpans);
            endedSpans.clear();
            return spans;
        }
    }
}
