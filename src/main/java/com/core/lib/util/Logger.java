/*
 * Static wrappers over android.util.Log gated by one process-wide level; messages of any type
 * become text through String.valueOf, so null prints as "null".
 */
package com.core.lib.util;

import android.util.Log;

/**
 * App-wide logging through android.util.Log. DEFAULT writes info and errors, VERBOSE adds debug,
 * SILENT writes nothing.
 */
public final class Logger {

    public enum Level {
        SILENT, DEFAULT, VERBOSE
    }

    private static final String TAG = "Logger";
    /**
     * volatile so a setLevel on one thread is seen at once by logging calls on every other.
     */
    private static volatile Level level = Level.DEFAULT;

    private Logger() {
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static void debug(String tag, Object message) {
        if (level == Level.VERBOSE) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void info(String tag, Object message) {
        if (level != Level.SILENT) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void error(String tag, Object message) {
        if (level != Level.SILENT) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static void error(Throwable throwable) {
        // Written under the fixed "Logger" tag with the throwable's stack trace; a null throwable
        // writes nothing.
        if (level != Level.SILENT && throwable != null) {
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }
}
