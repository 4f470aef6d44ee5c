/*
 * Forwards log calls to android.util.Log, with one static method for each level and argument
 * shape.
 */
package ata.core.util;

import android.util.Log;

/**
 * A thin wrapper over android.util.Log. Calls without a tag log under "ATA".
 */
public final class DebugLog {

    private static final String TAG = "ATA";

    /**
     * Private, so the class is only used through its static methods.
     */
    private DebugLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs only the throwable's stack trace, with no message.
     */
    public static void w(Throwable t) {
        Log.w(TAG, t);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /**
     * When both arguments are strings, the first is the tag. A message paired with a throwable
     * goes to e(String, Throwable) under TAG instead.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Log.wtf reports a condition that should never happen, and depending on system settings it
     * may also end the process.
     */
    public static void wtf(Throwable t) {
        Log.wtf(TAG, t);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    public static void wtf(String msg, Throwable t) {
        Log.wtf(TAG, msg, t);
    }
}
