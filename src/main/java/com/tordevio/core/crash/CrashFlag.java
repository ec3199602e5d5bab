/*
 * Persists a crash marker as a preference boolean under a fixed key, read back as false when never
 * written.
 */
package com.tordevio.core.crash;

import com.tordevio.core.util.PrefsUtils;

/**
 * 崩溃标识
 */
public class CrashFlag {
    private static final String LAST_CRASH_KEY = "crashproxy_last_crash";

    public static void setCrashed(boolean crashed) {
        PrefsUtils.put(LAST_CRASH_KEY, crashed);
    }

    public static boolean isCrashed() {
        return PrefsUtils.get(LAST_CRASH_KEY, false);
    }
}
