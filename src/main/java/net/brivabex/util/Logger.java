/*
 * A static logging front on android.util.Log with one process-wide switch. The alias methods
 * funnel into debug or error, so a change to those two carries to all of them.
 */
package net.brivabex.util;

import android.content.Context;
import android.util.Log;

/**
 * Thin layer over android.util.Log. debug and log print only while debuggable; info, warn and the
 * error calls always print.
 */
public class Logger {
    /**
     * False until setDebuggable runs, so debug output before then is dropped.
     */
    private static boolean debuggable;

    public static void setDebuggable(Context context, boolean debuggable) {
        Logger.debuggable = debuggable;
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into "null", so Log still gets a string.
        if (debuggable) Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable thrown) {
        if (debuggable) Log.d(tag, String.valueOf(message), thrown);
    }

    public static void log(String tag, String message) {
        // Shares the debuggable gate with debug.
        debug(tag, message);
    }

    public static void log(String tag, String message, Throwable thrown) {
        debug(tag, message, thrown);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, String.valueOf(message), thrown);
    }

    public static void logError(String tag, String message, Throwable thrown) {
        // These three aliases all print at error level with the throwable.
        error(tag, message, thrown);
    }

    public static void logException(String tag, String message, Throwable thrown) {
        error(tag, message, thrown);
    }

    public static void e(String tag, String message, Throwable thrown) {
        error(tag, message, thrown);
    }
}
