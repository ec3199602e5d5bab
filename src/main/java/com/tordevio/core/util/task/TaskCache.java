package com.tordevio.core.util.task;

import android.os.Handler;
import android.os.Looper;

public class TaskCache {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main (UI) thread after the delay.
     */
    public static void ui(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }
}
