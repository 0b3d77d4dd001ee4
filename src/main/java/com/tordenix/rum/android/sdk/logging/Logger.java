package com.tordenix.rum.android.sdk.logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's logger: messages go to android.util.Log under the caller's tag. A message is used as a
 * format only when arguments are given.
 */
public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A message built from data (a URL with '%' in it) is not a format: log it as it is.
            return format;
        }
    }
}
