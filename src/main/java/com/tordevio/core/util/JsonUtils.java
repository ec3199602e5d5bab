/*
 * All calls share one Gson instance. Both fromJson overloads end in the Type version, which
 * returns null for null or empty text or any parse error. The warning is logged only while debug
 * logging is on.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tordevio.core.log.LogUtils;

import java.lang.reflect.Type;

/**
 * Gson wrapper: fromJson gives null for empty or unparseable input instead of throwing.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Casting to Type selects the Type overload instead of calling this method again.
        return fromJson(json, (Type) clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            LogUtils.w("JsonUtils", "fromJson failed: " + e);
            return null;
        }
    }
}
