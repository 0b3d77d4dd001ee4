/*
 * Checks that TraceHeaderWriter adds a trace header to an OkHttp Request.Builder or an
 * HttpURLConnection only when that header is not there yet, so a value set by the caller or by an
 * earlier write stays. A W3C context yields a traceparent header and a SkyWalking context an sw8
 * header. The two forms are written independently of each other. Each test first builds an
 * SdkContext, because the sw8 value carries the service name and instance taken from its
 * RumConfig.
 */
package com.tordenix.rum.capture.resource.customTrace;

import static org.junit.Assert.assertEquals;

import com.tordenix.rum.android.sdk.config.RumConfig;
import com.tordenix.rum.android.sdk.context.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class TraceHeaderWriterTest {
    private static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String SPAN = "00f067aa0ba902b7";
    /**
     * The last argument shows up as the sampled flag: 1 gives the trailing 01 of traceparent, and
     * 0 gives the leading 0 of sw8.
     */
    private static final TraceContext W3C = new TraceContext(TRACE, SPAN, TraceProtocol.W3C, 1);
    private static final TraceContext SW8 = new TraceContext(TRACE, SPAN, TraceProtocol.SKYWALKING, 0);

    /**
     * Builds the expected sw8 segments, each of which is the Base64 of a plain string.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void okHttpBuilderGetsBothFormsWithoutOverwriting() {
        // The new SdkContext is not kept, yet the sw8 value asserted below carries vin-app and
        // device-1, so the writer reads them from the config given here.
        new SdkContext(new RumConfig().setServiceName("vin-app").setServiceInstance("device-1"));
        // This caller-set traceparent must outlive the W3C write that follows.
        Request.Builder builder = new Request.Builder().url("http://localhost/").header("traceparent", "mine");
        TraceHeaderWriter.setTraceHeaders(builder, W3C);
        TraceHeaderWriter.setTraceHeaders(builder, SW8);
        // A second SkyWalking context must not replace the sw8 header written just before; only
        // one sw8 header, holding TRACE, remains.
        TraceHeaderWriter.setTraceHeaders(builder, new TraceContext("x", "y", TraceProtocol.SKYWALKING, 1));
        Request request = builder.build();

        assertEquals(Collections.singletonList("mine"), request.headers("traceparent"));
        // Expected sw8 layout: flag 0, Base64 trace id, Base64 span id, 0, Base64 service, Base64
        // instance, Base64 of the URL path "/" and Base64 of 0.0.0.0.
        assertEquals("0-" + b64(TRACE) + "-" + b64(SPAN) + "-0-" + b64("vin-app") + "-" + b64("device-1")
                + "-" + b64("/") + "-" + b64("0.0.0.0"), request.header("sw8"));
        assertEquals(1, request.headers("sw8").size());
    }

    @Test
    public void connectionGetsBothFormsWithoutOverwriting() throws Exception {
        // Default config, since this test checks no sw8 content.
        new SdkContext(new RumConfig());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/").openConnection();
        TraceHeaderWriter.setTraceHeaders(connection, W3C);
        // The caller sets sw8 between the writes, so the SkyWalking write that follows must leave
        // "mine".
        connection.setRequestProperty("sw8", "mine");
        TraceHeaderWriter.setTraceHeaders(connection, SW8);
        // A W3C context with another trace id: the traceparent from the first write must stay.
        TraceHeaderWriter.setTraceHeaders(connection, new TraceContext(SPAN + SPAN, SPAN, TraceProtocol.W3C, 0));

        assertEquals("00-" + TRACE + "-" + SPAN + "-01", connection.getRequestProperty("traceparent"));
        assertEquals("mine", connection.getRequestProperty("sw8"));
    }
}
