/*
 * Every public method funnels into log, which drops the message unless LogManager's debug flag is
 * on, resolves the tag and passes it to write. write prints to logcat and appends a timestamped
 * line to LogManager's buffer, which reaches the file later. uncaughtException calls write
 * directly, so crashes skip the flag check.
 */
package com.tordevio.core.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and the file log of LogManager while its debug flag is on. A tag that is not a
 * String is replaced by its class's simple name.
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "FobLog";

    public static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(Object tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void d(Object tag, String format, Object... args) {
        // String.format runs at the call, before the debug check, so the formatting cost is paid
        // even when logging is off.
        log(Log.DEBUG, tag, String.format(format, args));
    }

    public static void i(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(Object tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void i(Object tag, String format, Object... args) {
        log(Log.INFO, tag, String.format(format, args));
    }

    public static void w(String msg) {
        log(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void w(Object tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(Object tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(Object tag, String format, Object... args) {
        log(Log.ERROR, tag, String.format(format, args));
    }

    public static void e(Object tag, Throwable t) {
        log(Log.ERROR, tag, Log.getStackTraceString(t));
    }

    public static void e(Object tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void e(Throwable t, String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg + '\n' + Log.getStackTraceString(t));
    }

    /**
     * Recorded whatever the debug flag, so the crash reaches the file log that the crash
     * handler flushes.
     */
    public static void uncaughtException(Throwable e) {
        write(Log.ERROR, "UncaughtException", Log.getStackTraceString(e));
    }

    private static void log(int priority, Object tag, String msg) {
        if (!LogManager.isDebug()) {
            return;
        }
        // A String tag is used as it is, null falls back to DEFAULT_TAG, and any other object
        // gives its class's simple name; passing an activity instance, for example, logs under its
        // class name.
        write(priority, tag instanceof String ? (String) tag : tag == null ? DEFAULT_TAG : tag.getClass().getSimpleName(), msg);
    }

    private static void write(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and
        // must not be shared.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The letter is indexed from Log.VERBOSE (2): DEBUG (3) gives 'D' and ERROR (6) gives 'E'.
        // The line after the time reads like "I/GoogleBillingUtil: message".
        LogManager.append(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg);
    }
}
