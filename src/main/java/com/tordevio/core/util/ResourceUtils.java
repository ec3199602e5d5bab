/*
 * Looks up a string resource by id on FobApp's application context.
 */
package com.tordevio.core.util;

import androidx.annotation.StringRes;

import com.tordevio.core.FobApp;

public class ResourceUtils {

    public static String getString(@StringRes int resId) {
        return FobApp.getAppContext().getString(resId);
    }
}
