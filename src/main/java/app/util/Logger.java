/*
 * Forwards SDK messages to the platform log at debug, info or error level; String.valueOf logs a
 * null message as "null".
 */
package app.util;

import android.util.Log;

/**
 * SDK log output through android.util.Log.
 */
public class Logger {
    /**
     * Used only by the one-argument logTrace.
     */
    public static final String TAG = "hykb_sdk";

    public static void logTrace(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logTrace(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
