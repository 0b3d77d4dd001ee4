/*
 * Decides how HTTP requests are traced: which URLs are skipped, whether a host is sampled and with
 * which header format, and how request headers yield trace and span ids. resolveTraceConfig reads
 * the resource rules from the SdkContext's rumConfig on every call, so a config change applies to
 * the next URL. extractTraceContext accepts W3C traceparent and sw8 headers and writes the first
 * valid id pair into the span.
 */
package com.tordenix.rum.android.sdk.resourcetrace;

import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.config.ConfigRule;
import com.tordenix.rum.android.sdk.config.RumConfig;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.capture.resource.customTrace.TraceIdGenerator;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ResourceTraceHandler implements ResourceUrlFilter {
    public static final String TAG = "ResourceUrlFilterHandler";
    public final SdkContext context;

    public ResourceTraceHandler(SdkContext context) {
        this.context = context;
    }

    @Override
    public boolean isIgnoredUrl(String urlString) {
        // A null or empty URL is not ignored; otherwise a URL is ignored when it contains any of
        // three fixed path fragments anywhere in the string, compared case-sensitively.
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        return urlString.contains("/rum/mobile/upload")
                || urlString.contains("/RUM/config")
                || urlString.contains("/rum/monitor");
    }

    @Override
    public TraceConfig resolveTraceConfig(String urlString) {
        // Returned with its default fields when the URL cannot be parsed, no rules exist or no
        // rule matches.
        TraceConfig traceConfig = new TraceConfig();

        String host;
        try {
            host = new URL(urlString).getHost();
        } catch (MalformedURLException e) {
            Logger.error(TAG, "url error: " + urlString, e);
            return traceConfig;
        }

        RumConfig rumConfig = context.rumConfig;
        if (rumConfig == null || rumConfig.getResourceConfig() == null || rumConfig.getResourceConfig().getRules() == null) {
            return traceConfig;
        }

        List<ConfigRule> configRules = rumConfig.getResourceConfig().getRules();
        int iterCount = configRules.size();
        // At most the first 200 rules are scanned; later rules never match.
        if (configRules.size() > 200) {
            iterCount = 200;
        }
        for (int i = 0; i < iterCount; i++) {
            ConfigRule configRule = configRules.get(i);
            if (configRule == null) {
                continue;
            }
            // Only "equals" rules are honored, compared with the URL host ignoring case; the first
            // match sets sampling and protocol and ends the scan, so rule order matters.
            if (configRule.getMatchType().equalsIgnoreCase("equals")
                    && host.equalsIgnoreCase(configRule.getValue())) {
                traceConfig = applySampling(configRule.getSampleRate(), traceConfig);

                List<String> tracingHeaders = configRule.getTracingHeaders();
                if (tracingHeaders != null && tracingHeaders.size() > 0) {
                    // Only the first listed header decides: "sw8" in any case picks sw8, and any
                    // other value picks w3c; an empty or null list leaves the default protocol.
                    traceConfig.protocol = tracingHeaders.get(0).equalsIgnoreCase("sw8") ? "sw8" : "w3c";
                }
                break;
            }
        }

        return traceConfig;
    }

    public final TraceConfig applySampling(double sampleRate, TraceConfig traceConfig) {
        // Rates of 100 or more always sample. Otherwise a draw from 0 to 99 must fall below the
        // rate: with 30, draws 0 to 29 pass, about 30 percent, and a rate of 0 or below never
        // samples.
        traceConfig.sampled = !(sampleRate < 100) || ((int) (Math.random() * 100)) < sampleRate;
        return traceConfig;
    }

    @Override
    public boolean extractTraceContext(Map<String, List<String>> requestHeaders, TraceSpan traceSpan) {
        if (requestHeaders == null || requestHeaders.isEmpty() || traceSpan == null) {
            return false;
        }

        // Keys match ignoring case, and only the first value of a key is read; a malformed or
        // invalid header moves on to the next key rather than failing.
        for (String key : requestHeaders.keySet()) {
            if (key.equalsIgnoreCase("traceparent") || key.equalsIgnoreCase("sw8")) {
                List<String> value = requestHeaders.get(key);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                String singleValue = value.get(0);

                if (TextUtils.isEmpty(singleValue)) {
                    continue;
                }

                // traceparent is '{version}-{trace-id}-{parent-id}-{trace-flags}'
                String[] splits = singleValue.split("-");
                // Both formats need at least four dash-separated fields, and only the second and
                // third are used.
                if (splits.length < 4) {
                    continue;
                }

                if (key.equalsIgnoreCase("sw8")) {
                    // sw8 carries Base64-encoded ids in its second and third fields
                    String traceId, spanId;
                    try {
                        // Decoded bytes become strings in the platform default charset; invalid
                        // Base64 skips this header.
                        traceId = new String(Base64.decode(splits[1], Base64.NO_WRAP));
                        spanId = new String(Base64.decode(splits[2], Base64.NO_WRAP));
                    } catch (IllegalArgumentException e) {
                        Logger.warn(TAG, "Failed to decode SW8 header: %s", e.getMessage());
                        continue;
                    }

                    // Decoded sw8 ids must pass the SkyWalking checks, and traceparent ids the W3C
                    // checks, before the span is changed.
                    if (!TraceIdGenerator.isValidTraceId(traceId, TraceProtocol.SKYWALKING)
                            || !TraceIdGenerator.isValidSpanId(spanId, TraceProtocol.SKYWALKING)) {
                        continue;
                    }
                    traceSpan.setTraceId(traceId);
                    traceSpan.setSpanId(spanId);
                    return true;
                } else {
                    String traceId = splits[1];
                    String spanId = splits[2];
                    if (!TraceIdGenerator.isValidTraceId(traceId, TraceProtocol.W3C)
                            || !TraceIdGenerator.isValidSpanId(spanId, TraceProtocol.W3C)) {
                        continue;
                    }
                    traceSpan.setTraceId(traceId);
                    traceSpan.setSpanId(spanId);
                    return true;
                }
            }
        }
        return false;
    }
}
