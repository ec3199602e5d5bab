package com.tordevio.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.tordevio.core.FobApp;

import java.io.File;

/**
 * Builds the intents IntentLauncher starts from the application context, so each carries
 * FLAG_ACTIVITY_NEW_TASK itself (getLaunchIntent excepted: restartApp adds its own flags).
 */
public class IntentBuilder {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static File getFileByPath(String path) {
        return isBlank(path) ? null : new File(path);
    }

    /**
     * The launcher entry of the package. Never null: a package without one fails at
     * startActivity.
     */
    public static Intent getPackageIntent(String packageName) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * ACTION_VIEW of the file through the app's FileProvider, typed by its extension; null for
     * a missing file.
     */
    public static Intent getFileIntent(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        Context context = FobApp.getAppContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static Intent getUriIntent(Uri uri) {
        if (uri == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getLaunchIntent(String packageName) {
        return FobApp.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
