/*
 * Builds distributed-trace headers from a TraceContext and attaches them to outgoing OkHttp or
 * HttpURLConnection requests. The context's protocol picks either a W3C "traceparent" value or a
 * SkyWalking "sw8" value. Both attach paths go through generateHeaders and add a header only when
 * the request has none of that name, so a value the caller already set is kept. The SkyWalking
 * value also reads the service name and instance from the SDK's shared config instance.
 */
package com.tordenix.rum.capture.resource.customTrace;

import android.util.Base64;

import com.tordenix.rum.android.sdk.config.AppInfo;
import com.tordenix.rum.android.sdk.context.SdkContext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class TraceHeaderWriter {

    /**
     * The map holds at most one entry; a protocol matching neither case leaves it empty, and both
     * setTraceHeaders overloads then add nothing.
     */
    public static Map<String, String> generateHeaders(TraceContext traceContext) {
        Map<String, String> headers = new HashMap<>();
        switch (traceContext.getProtocol())
        {
            case W3C:
                headers.put("traceparent", generateW3CTraceParent(traceContext));
                break;
            case SKYWALKING:
                headers.put("sw8", generateSkyWalkingHeader(traceContext));
                break;
        }
        return headers;
    }

    /**
     * Same protocol choice as generateHeaders, but returns only the value, or null for an unlisted
     * protocol.
     */
    public static String generateSingleHeader(TraceContext traceContext) {
        switch (traceContext.getProtocol()) {
            case W3C:
                return generateW3CTraceParent(traceContext);
            case SKYWALKING:
                return generateSkyWalkingHeader(traceContext);
            default:
                return null;
        }
    }

    public static String generateSkyWalkingHeader(TraceContext traceContext) {
        return String.format("%s-%s-%s-%s-%s-%s-%s-%s",
                String.valueOf(traceContext.getSampled() == 0 ? 0 : 1),
                base64Encode(traceContext.getTraceId()),
                base64Encode(traceContext.getSpanId()),
                "0", // parent-spanid
                base64Encode(AppInfo.getServiceName(SdkContext.Companion.getInstance().getConfig())),
                base64Encode(AppInfo.getServiceInstance(SdkContext.Companion.getInstance().getConfig())),
                base64Encode("/"),
                base64Encode("0.0.0.0"));
    }

    private static String base64Encode(String value) {
        // A null value yields an empty field, so the dash count stays fixed; NO_WRAP keeps line
        // breaks out of the header value.
        if (value == null) return "";
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The version field is fixed at "00" and the sampled flag is two lowercase hex digits, so 1
     * gives "01"; the ids are inserted unchanged, so they must already be in the form the header
     * expects.
     */
    public static String generateW3CTraceParent(TraceContext traceContext) {
        String sampledHex = String.format("%02x", traceContext.getSampled());
        return String.format("00-%s-%s-%s",
                traceContext.getTraceId(),
                traceContext.getSpanId(),
                sampledHex);
    }

    public static void setTraceHeaders(Request.Builder requestBuilder, TraceContext traceContext) {
        Map<String, String> headers = generateHeaders(traceContext);
        // The snapshot is built only to read the existing headers; the builder itself keeps
        // receiving additions.
        Request requestTmp = requestBuilder.build();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // addHeader would append a second value under the same name, so a header already
            // present is left alone.
            if(requestTmp.header(header.getKey()) == null) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    public static void setTraceHeaders(HttpURLConnection connection, TraceContext traceContext) {
        Map<String, String> headers = generateHeaders(traceContext);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            try {
                // Both property calls throw IllegalStateException once the connection is open;
                // that header is then skipped and the loop goes on instead of failing the request.
                if(connection.getRequestProperty(header.getKey()) == null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            } catch(IllegalStateException e) {
                // URLConnection connected already
                continue;
            }

        }
    }

}
