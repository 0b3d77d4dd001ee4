/*
 * Tests ResourceTraceHandler on three jobs. It skips URLs of the SDK's own endpoints. It picks
 * sampling and a tracing protocol for a URL from the host rules in ResourceConfig. It reads trace
 * and span ids from traceparent or sw8 headers into a span. Handlers are built directly over an
 * SdkContext that holds the rules. resolveTraceConfig results are flattened to "sampled protocol"
 * strings so they can be compared.
 */
package com.tordenix.rum.android.sdk.resourcetrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.config.ConfigRule;
import com.tordenix.rum.android.sdk.config.ResourceConfig;
import com.tordenix.rum.android.sdk.config.RumConfig;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.span.TraceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceTraceHandlerTest {
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String SPAN = "00f067aa0ba902b7";

    private static ResourceTraceHandler handler(ConfigRule... rules) {
        return new ResourceTraceHandler(new SdkContext(
                new RumConfig().setResourceConfig(new ResourceConfig(new ArrayList<>(Arrays.asList(rules))))));
    }

    /**
     * A rule takes a match type, a host, a sample rate and the header names it allows. A rate of
     * 100 came out sampled and 0 unsampled.
     */
    private static ConfigRule rule(String matchType, String host, double rate, String... headers) {
        return new ConfigRule(matchType, host, rate, Arrays.asList(headers));
    }

    private static String resolve(ResourceTraceHandler handler, String url) {
        TraceConfig config = handler.resolveTraceConfig(url);
        return config.sampled + " " + config.protocol;
    }

    @Test
    public void sdkUrlsAreIgnored() {
        ResourceTraceHandler handler = handler();
        // Matching looks anywhere in the URL: a config path in a query and in upper case is still
        // ignored. /RUM/monitor with nothing after it is not ignored, and neither is an empty URL.
        assertTrue(handler.isIgnoredUrl("https://a.test/rum/mobile/upload"));
        assertTrue(handler.isIgnoredUrl("https://a.test/x?next=/RUM/config"));
        assertTrue(handler.isIgnoredUrl("https://a.test/rum/monitor/1"));
        assertFalse(handler.isIgnoredUrl("https://a.test/RUM/monitor"));
        assertFalse(handler.isIgnoredUrl(""));
    }

    @Test
    public void hostRulesGiveSamplingAndProtocol() {
        ResourceTraceHandler handler = handler(rule("prefix", "api.test", 100, "sw8"),
                rule("EQUALS", "Api.Test", 100, "SW8", "w3c"), rule("equals", "api.test", 100, "w3c"),
                rule("equals", "never.test", 0, "sw8"), rule("equals", "all.test", 100, "zipkin"));
        // API.test matches despite the case and takes sw8, not the w3c of the third rule, so an
        // earlier rule decides.
        assertEquals("true sw8", resolve(handler, "https://API.test/a"));
        // A rate of 0 leaves the request unsampled, but the protocol still comes from the rule.
        assertEquals("false sw8", resolve(handler, "https://never.test/"));
        // A rule that names only an unknown header, zipkin, falls back to w3c.
        assertEquals("true w3c", resolve(handler, "https://all.test/"));
        // No matching host, or a string that isn't a URL, gives unsampled w3c.
        assertEquals("false w3c", resolve(handler, "https://other.test/"));
        assertEquals("false w3c", resolve(handler, "not a url"));

        // Only the first 200 rules are consulted. The 199 copies fill indices 0 to 198, so
        // late.test at index 199 matches and later.test at index 200 is never reached.
        List<ConfigRule> rules = new ArrayList<>(Collections.nCopies(199, rule("equals", "x.test", 100)));
        rules.add(rule("equals", "late.test", 100, "sw8"));
        rules.add(rule("equals", "later.test", 100, "sw8"));
        handler = new ResourceTraceHandler(new SdkContext(new RumConfig().setResourceConfig(new ResourceConfig(rules))));
        assertEquals("true sw8", resolve(handler, "https://late.test/"));
        assertEquals("false w3c", resolve(handler, "https://later.test/"));
    }

    private static boolean extract(String name, String value, TraceSpan span) {
        return handler().extractTraceContext(Collections.singletonMap(name, Collections.singletonList(value)), span);
    }

    @Test
    public void traceContextTakenFromValidHeadersOnly() {
        // The span starts with ids t0 and s0, so any unwanted overwrite would show.
        TraceSpan span = new TraceSpan("s", "t0", "s0");
        // Each header below is rejected: an all-zero trace id, an upper-case trace id, an sw8
        // value with only two fields, a trace field that isn't Base64, and one that decodes to
        // text with a space. A rejection leaves the span's ids as they were.
        assertFalse(extract("traceparent", "00-" + "0".repeat(32) + "-" + SPAN + "-01", span));
        assertFalse(extract("traceparent", "00-" + TRACE.toUpperCase() + "-" + SPAN + "-01", span));
        assertFalse(extract("sw8", "1-" + TRACE, span));
        assertFalse(extract("sw8", "1-%%%-" + b64(SPAN) + "-0", span));
        assertFalse(extract("sw8", "1-" + b64("a b") + "-" + b64(SPAN) + "-0", span));
        assertEquals("t0 s0", span.getTraceId() + " " + span.getSpanId());

        // Header names match regardless of case.
        assertTrue(extract("TraceParent", "00-" + TRACE + "-" + SPAN + "-01", span));
        assertEquals(TRACE + " " + SPAN, span.getTraceId() + " " + span.getSpanId());
        // The sw8 fields are Base64: the second decodes to the trace id and the third to the span
        // id, and dots are allowed in both.
        assertTrue(extract("sw8", "1-" + b64("a1.2.3") + "-" + b64("b4.5") + "-0-" + b64("svc"), span));
        assertEquals("a1.2.3 b4.5", span.getTraceId() + " " + span.getSpanId());
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }
}
