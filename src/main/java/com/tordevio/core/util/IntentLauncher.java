/*
 * Starts activities from the FobApp application context with intents prepared by IntentBuilder: a
 * file by path or File, a Uri, a package, or a relaunch of this app. For files, Uris and relaunch
 * a null intent ends the call without starting anything.
 */
package com.tordevio.core.util;

import android.content.Intent;
import android.net.Uri;

import com.tordevio.core.FobApp;

import java.io.File;

public class IntentLauncher {

    public static void openFile(String path) {
        File file = IntentBuilder.getFileByPath(path);
        openFile(file);
    }

    public static void openPackage(String packageName) {
        if (IntentBuilder.isBlank(packageName)) return;

        Intent intent = IntentBuilder.getPackageIntent(packageName);
        FobApp.getAppContext().startActivity(intent);
    }


    public static void openFile(File file) {
        Intent intent = IntentBuilder.getFileIntent(file);
        if (intent == null) return;
        FobApp.getAppContext().startActivity(intent);
    }

    public static void openUri(Uri uri) {
        Intent intent = IntentBuilder.getUriIntent(uri);
        if (intent == null) return;
        FobApp.getAppContext().startActivity(intent);
    }

    public static void restartApp() {
        restartApp(false);
    }

    public static void restartApp(boolean kill) {
        String packageName = FobApp.getAppContext().getPackageName();
        Intent intent = IntentBuilder.getLaunchIntent(packageName);
        if (intent == null) return;
        // CLEAR_TASK with NEW_TASK replaces the existing task; NEW_TASK is required because the
        // application context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        FobApp.getAppContext().startActivity(intent);

        if (!kill) return;
        // With kill set, the process ends right after the launch request.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
