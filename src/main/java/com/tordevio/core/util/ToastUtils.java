/*
 * Every overload ends in show(Context, String), which switches to the application context. On the
 * main thread it shows the toast at once; on any other thread it posts it through MAIN.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.tordevio.core.FobApp;

/**
 * Short toasts on the application context, shown on the main thread whatever the calling thread.
 */
public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        show(FobApp.getAppContext(), msg);
    }

    public static void show(Context context, @StringRes int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String msg) {
        final Context appContext = context.getApplicationContext();
        // Other threads post the toast, because Toast.makeText needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(() -> Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
