package com.melnovio.common.base;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens: a main-thread Handler for delayed work such as the connectors' retries.
 */
public abstract class BaseTikActivity extends FragmentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}
