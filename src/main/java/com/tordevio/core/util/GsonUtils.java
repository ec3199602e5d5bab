package com.tordevio.core.util;

import java.lang.reflect.Type;

/**
 * The same Gson mapping as JsonUtils: null for empty or unparseable input.
 */
public class GsonUtils {

    public static String toJson(Object object) {
        return JsonUtils.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JsonUtils.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return JsonUtils.fromJson(json, type);
    }
}
