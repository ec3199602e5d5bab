package com.tordevio.core.util;

/**
 * Wall-clock time in milliseconds since the epoch, under the names the callers use.
 */
public class TimeUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
