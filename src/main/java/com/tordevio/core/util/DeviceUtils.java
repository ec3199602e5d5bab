/*
 * The checks read build properties, the file system and system settings. The settings-based ones
 * go through FobApp's application context, so it must be available. isRooted and isEmulator stop
 * at the first matching sign.
 */
package com.tordevio.core.util;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.tordevio.core.FobApp;

import java.io.File;

/**
 * Device checks for reports: root, adb, emulator and the Android id.
 */
public class DeviceUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    public static boolean isRooted() {
        // A build signed with test keys counts as rooted without any file check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Any su binary at a listed path counts. A path that is missing or unreadable makes
            // exists return false and is skipped.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdbEnabled() {
        ContentResolver resolver = FobApp.getAppContext().getContentResolver();
        // The global setting is read first, with -1 marking it absent, and the secure setting is
        // the fallback, defaulting to 0 (off). Any positive value counts as enabled.
        int enabled = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, -1);
        if (enabled < 0) {
            enabled = Settings.Secure.getInt(resolver, Settings.Secure.ADB_ENABLED, 0);
        }
        return enabled > 0;
    }

    public static boolean isEmulator() {
        // A match in any one of fingerprint, model, hardware or product is enough.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(FobApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
