package com.melnovio.common;

/**
 * Fixed answers. BaseApp.onCreate branches on isReleaseBuild, so changing it switches the product
 * passed to ApiConfig.init.
 */
public class DebugFlags {
    public static boolean isDebug() {
        return false;
    }

    public static boolean isReleaseBuild() {
        return true;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }
}
