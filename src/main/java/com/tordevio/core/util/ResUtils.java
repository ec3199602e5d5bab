/*
 * String resource lookups on FobApp's application context. format fills the string's placeholders
 * from args, as Context.getString does.
 */
package com.tordevio.core.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.tordevio.core.FobApp;

public class ResUtils {

    public static Context getContext() {
        return FobApp.getAppContext();
    }

    public static String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    public static String format(@StringRes int resId, Object... args) {
        return getContext().getString(resId, args);
    }
}
