package com.melnovio.common;

/**
 * Fixed answers. BaseApp.onCreate branches on isBetaBuild, so changing it switches the product
 * passed to ApiConfig.init.
 */
public class DebugFlags {
    public static boolean isDebug() {
        return false;
    }

    public static boolean isBetaBuild() {
        return true;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }
}
