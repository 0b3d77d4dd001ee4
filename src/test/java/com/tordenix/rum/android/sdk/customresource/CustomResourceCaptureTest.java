/*
 * Drives CustomResourceCapture.reportCustomResource and reads the spans it ends from the shared
 * SpanFactory holder. A report with a TraceContext takes that context's ids and records a W3C
 * traceparent header on the span's ResourceBean. Durations are given in milliseconds and stored in
 * nanoseconds, and negative measurements are stored as 0. A report made while uninstalled, or with
 * an empty URL, a null type or a null method, ends no span. Without a context the span gets fresh
 * ids.
 */
package com.tordenix.rum.android.sdk.customresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.InstallParams;
import com.tordenix.rum.android.sdk.config.RumConfig;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;
import com.tordenix.rum.core.model.network.ResourceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomResourceCaptureTest {
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String SPAN = "00f067aa0ba902b7";
    private CustomResourceCapture capture;

    @Before
    public void setUp() {
        // Installs a fresh capture, then drains the holder, because it is a single shared instance
        // that may still hold spans ended earlier.
        capture = CustomResourceCapture.create(new SdkContext(new RumConfig()), new CaptureContext());
        capture.onInstall(new InstallParams());
        SpanFactory.Holder.INSTANCE.drainEndedSpans();
    }

    @After
    public void tearDown() {
        // Reinstalls after each run, since one run leaves the capture uninstalled and reporting
        // goes through a static call.
        capture.onInstall(new InstallParams());
    }

    @Test
    public void reportEndsSpanCarryingTheBean() {
        Measuring measuring = new Measuring().setDuration(12).setDnsDuration(-3).setFirstByteDuration(4)
                .setRedirectDuration(-5).setSize(-1);
        // Success true is expected back as the attribute value 1. The URL's query is dropped from
        // the path, and the page entry becomes a span attribute.
        CustomResourceCapture.reportCustomResource("image", "https://cdn.test/img/a.png?x=1", "GET", 200, null,
                true, "cdn", new TraceContext(TRACE, SPAN, TraceProtocol.W3C, 1), measuring,
                Collections.singletonMap("page", "home"));

        List<TraceSpan> spans = SpanFactory.Holder.INSTANCE.drainEndedSpans();
        assertEquals(1, spans.size());
        TraceSpan span = spans.get(0);
        assertEquals(TRACE, span.getTraceId());
        assertEquals(SPAN, span.getSpanId());
        assertEquals("home", span.getAttributes().get("page"));
        assertEquals(1, span.getAttributes().get("resource.success"));
        // Negative measurements are stored as 0: the redirect of -5 here, and the DNS of -3 and
        // the size of -1 below.
        assertEquals(0L, span.getAttributes().get("resource.redirect_duration"));
        assertEquals("cdn", span.getAttributes().get("resource.provider_type"));
        ResourceBean bean = span.getResourceBean();
        assertEquals("cdn.test", bean.urlHost);
        assertEquals("/img/a.png", bean.urlPath);
        assertEquals("https", bean.urlProtocol);
        assertEquals(200, bean.resourceStatus);
        // The 12 ms duration and the 4 ms to the first byte are multiplied by 1,000,000 into
        // nanoseconds.
        assertEquals(12_000_000L, bean.resourceLoad);
        assertEquals(4_000_000L, bean.resourceFirstByte);
        assertEquals(0L, bean.resourceDNS);
        assertEquals(0L, bean.resourceSize);
        // The context's sampled value 1 becomes the trailing 01 flag of the header.
        assertEquals(Collections.singletonList("00-" + TRACE + "-" + SPAN + "-01"),
                bean.requestHeaderMap.get("traceparent"));
    }

    @Test
    public void uninstallAndEachMissingArgumentDropTheReport() {
        Measuring measuring = new Measuring().setDuration(1);
        // While uninstalled the report is dropped. After reinstalling, each report below lacks one
        // required argument and is dropped as well.
        capture.onUninstall(new InstallParams());
        CustomResourceCapture.reportCustomResource("xhr", "https://a.test/", "GET", 200, null, true, null, null, measuring);
        capture.onInstall(new InstallParams());
        CustomResourceCapture.reportCustomResource("xhr", "", "GET", 200, null, true, null, null, measuring);
        CustomResourceCapture.reportCustomResource(null, "https://a.test/", "GET", 200, null, true, null, null, measuring);
        CustomResourceCapture.reportCustomResource("xhr", "https://a.test/", null, 200, null, true, null, null, measuring);
        assertTrue(SpanFactory.Holder.INSTANCE.drainEndedSpans().isEmpty());

        // Without a trace context the span keeps its own new ids and no header is recorded.
        CustomResourceCapture.reportCustomResource("xhr", "https://a.test/", "GET", 500, "boom", false, null, null, measuring);
        List<TraceSpan> spans = SpanFactory.Holder.INSTANCE.drainEndedSpans();
        assertEquals(1, spans.size());
        // The fresh ids are lowercase hex of 32 and 16 characters, the W3C trace and span id
        // lengths.
        assertTrue(spans.get(0).getTraceId().matches("[0-9a-f]{32}"));
        assertTrue(spans.get(0).getSpanId().matches("[0-9a-f]{16}"));
        assertNull(spans.get(0).getResourceBean().requestHeaderMap);
        assertEquals("boom", spans.get(0).getResourceBean().errorMsg);
    }
}
