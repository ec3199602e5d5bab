/*
 * Posts tasks to the main thread's looper through one shared Handler, from any thread; they run
 * after the work already queued there.
 */
package com.tordevio.core.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Runs tasks on the Android main thread.
     */
    public static final class MainThread {

        private static final Handler HANDLER = new Handler(Looper.getMainLooper());

        public static void post(Runnable task) {
            HANDLER.post(task);
        }

        public static void postDelayed(Runnable task, long delayMillis) {
            HANDLER.postDelayed(task, delayMillis);
        }
    }
}
