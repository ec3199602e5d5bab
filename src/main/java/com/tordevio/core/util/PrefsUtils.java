/*
 * Stores and reads single values in the file named by prefsName, choosing the SharedPreferences
 * method from the runtime type of the value or of the default. Writes use apply, so a change is
 * seen by reads at once but saved to disk in the background. The calls without a context use
 * FobApp's application context.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordevio.core.FobApp;

/**
 * SharedPreferences access by value type. The main process uses the default file; other
 * processes call init with their own name first. The context is resolved on each call.
 */
public class PrefsUtils {

    /**
     * Volatile, so a name set by init on one thread is seen by calls on others. Values written
     * before init stay in the default file.
     */
    private static volatile String prefsName = "fob_prefs";

    public static void init(String name) {
        prefsName = name;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        put(FobApp.getAppContext(), key, value);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its string form: a Double is stored as text, and null
            // becomes the string "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * Reads the value as the type of defaultValue.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        SharedPreferences sp = prefs(FobApp.getAppContext());
        Object value;
        // The type of defaultValue picks the getter, so reading a key stored with another type
        // makes SharedPreferences throw ClassCastException; get("k", 0) on a stored String is an
        // example.
        if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = sp.getFloat(key, (Float) defaultValue);
        } else {
            // With a null default, the key is read as a String whose default is null.
            value = sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
        }
        return (T) value;
    }
}
