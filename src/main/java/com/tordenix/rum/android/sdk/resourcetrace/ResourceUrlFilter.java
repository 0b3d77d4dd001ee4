package com.tordenix.rum.android.sdk.resourcetrace;

import com.tordenix.rum.android.sdk.span.TraceSpan;

import java.util.List;
import java.util.Map;

/**
 * Decides which resource URLs are captured and how their requests are traced.
 */
public interface ResourceUrlFilter {

    /** True for a URL that is not captured. */
    boolean isIgnoredUrl(String urlString);

    /** Whether a request to the URL's host is sampled and which trace protocol it uses. */
    TraceConfig resolveTraceConfig(String urlString);

    /**
     * Takes the trace and span ids of a trace header the request already carries onto the span.
     * Returns whether it did.
     */
    boolean extractTraceContext(Map<String, List<String>> requestHeaders, TraceSpan traceSpan);
}
