package com.tordenix.rum.android.sdk.time;

import android.os.SystemClock;

/**
 * The SDK's time source: a monotonic clock for intervals and the wall clock for timestamps.
 */
public final class Clock {

    private Clock() {
    }

    /** Monotonic nanoseconds since boot, for measuring intervals. */
    public static long nanoTime() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /** Wall-clock milliseconds since the epoch. */
    public static long timestamp() {
        return System.currentTimeMillis();
    }
}
