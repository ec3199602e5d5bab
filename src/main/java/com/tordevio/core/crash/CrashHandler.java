/*
 * Replaces the process's default uncaught-exception handler with one that records a crash, logs
 * context and then hands over to the handler that was previously installed. Before forwarding, the
 * handler sets the persistent crash flag, logs the names of running app processes and the current
 * activity's class, logs the throwable, and flushes the log manager. Flushing comes before
 * forwarding, because the forwarded handler normally ends the process and unflushed logs would be
 * lost.
 */
package com.tordevio.core.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.log.LogUtils;

import java.util.List;

public class CrashHandler {

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
    }

    private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        private final String tag = "MyUEH";
        /**
         * Captured at construction, so it is whatever default was installed before install().
         * Calling install twice chains one handler onto another.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;

        public UncaughtHandler() {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        private void logCrashContext() {
            ActivityManager am = (ActivityManager) FobApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null && !processes.isEmpty()) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                        LogUtils.i(tag, processInfo.processName);
                    }
                }
            }

            Activity activity = ActivityStack.getInstance().getCurrentActivity();
            if (activity != null) {
                LogUtils.e("Exception occur currentActivity is == " + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Set before any logging, so the flag is stored even if the logging steps below throw.
            CrashFlag.setCrashed(true);
            if (e != null) {
                logCrashContext();
                LogUtils.uncaughtException(e);
            }

            LogManager.flush();
            // Forwarding lets the platform's handler complete its normal crash handling for this
            // thread.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
