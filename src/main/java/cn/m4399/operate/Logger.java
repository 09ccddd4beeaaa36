/*
 * Writes formatted messages to the Android log under one tag, at four levels.
 */
package cn.m4399.operate;

import android.util.Log;

public class Logger {
    private static final String TAG = "Operate";

    private static String text(String format, Object... args) {
        // With no arguments the format is logged unformatted, so "100%" never reaches
        // String.format, which would reject it.
        return args.length == 0 ? format : String.format(format, args);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, text(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, text(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, text(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, text(format, args));
    }
}
