package com.tordenix.rum.capture.resource.customTrace;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * Makes and checks trace and span ids.
 * <p>
 * New ids are W3C ids, which serve both protocols. W3C: a trace id is 32 and a span id 16
 * lowercase hex digits, not all zero. SkyWalking: an id is a string of letters, digits, '.', '-'
 * and '_'.
 */
public final class TraceIdGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern W3C_TRACE_ID = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern W3C_SPAN_ID = Pattern.compile("[0-9a-f]{16}");
    private static final Pattern ZEROS = Pattern.compile("0+");
    private static final Pattern SKYWALKING_ID = Pattern.compile("[0-9A-Za-z._-]+");

    private TraceIdGenerator() {
    }

    public static String generateTraceId() {
        return randomHex(32);
    }

    public static String generateSpanId() {
        return randomHex(16);
    }

    public static boolean isValidTraceId(String traceId, TraceProtocol protocol) {
        return isValid(traceId, protocol, W3C_TRACE_ID);
    }

    public static boolean isValidSpanId(String spanId, TraceProtocol protocol) {
        return isValid(spanId, protocol, W3C_SPAN_ID);
    }

    private static boolean isValid(String id, TraceProtocol protocol, Pattern w3cPattern) {
        if (id == null) {
            return false;
        }
        if (protocol == TraceProtocol.SKYWALKING) {
            return SKYWALKING_ID.matcher(id).matches();
        }
        return w3cPattern.matcher(id).matches() && !ZEROS.matcher(id).matches();
    }

    /** Lowercase hex digits, never all zero. */
    private static String randomHex(int digits) {
        byte[] bytes = new byte[digits / 2];
        StringBuilder hex = new StringBuilder(digits);
        do {
            RANDOM.nextBytes(bytes);
            hex.setLength(0);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        } while (ZEROS.matcher(hex).matches());
        return hex.toString();
    }
}
