/*
 * Base Application for the app: on creation it stores its own context, app id and channel in
 * static fields, then prepares process-specific storage, crash handling, activity tracking and
 * logging. The registered lifecycle callbacks feed ActivityStack, so the stack and the current
 * activity are kept up to date for the whole process. Subclasses provide the id and channel
 * through the two abstract methods, which are called once from onCreate. The static fields are
 * readable anywhere but hold their values only after onCreate has run.
 */
package com.tordevio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Process;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.crash.CrashHandler;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.PrefsUtils;

public abstract class FobApp extends Application {

    public static String appId = "";

    public static String appChannel;

    protected abstract String getAppId();

    protected abstract String getChannel();

    public static Context appContext;

    /**
     * Holds the runtime subclass's simple name, so log lines carry the concrete application class.
     */
    private final String tag = getClass().getSimpleName();

    public static Context getAppContext() {
        return appContext;
    }

    private void registerActivityCallbacks() {
        // Create pushes and destroy removes, resume sets and pause clears the current activity,
        // and start and stop move the started counter. A started count above zero therefore means
        // at least one activity is between onStart and onStop.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().pushActivity(activity);
                LogUtils.i(tag, "onCreate = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                LogUtils.i(tag, "onDestroy = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.i(tag, "onPaused = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().clearCurrentActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.i(tag, "onResumed = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.i(tag, "onStarted = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().increaseStartedCount();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ActivityStack.getInstance().decreaseStartedCount();
                LogUtils.i(tag, "onStop = %s", activity.getClass().getSimpleName());
            }
        });
    }

    /**
     * The main process's command line equals the package name, and secondary processes carry a
     * different name. This reads appContext, so it only works after onCreate has assigned it.
     */
    protected boolean isMainProcess() {
        String packageName = appContext.getPackageName();
        String cmdline = DeviceInfoUtils.getProcessCmdline(Process.myPid());
        return cmdline.equals(packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run first, because isMainProcess and the crash handler both read appContext.
        appContext = this;
        appId = getAppId();
        appChannel = getChannel();
        // Other processes initialise PrefsUtils under a name built from the process command line.
        if (!isMainProcess()) {
            String cmdline = DeviceInfoUtils.getProcessCmdline(Process.myPid());
            PrefsUtils.init("share_" + cmdline);
        }
        // The handler wraps whatever default uncaught-exception handler exists at this point and
        // forwards to it after logging.
        CrashHandler.install();
        registerActivityCallbacks();
        LogManager.init(this);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Exceptions from unbinding, such as for a connection that is not bound, are logged
        // instead of reaching the caller.
        try {
            super.unbindService(conn);
        } catch (Exception e) {
            LogUtils.e("unbindService but throw Exception => " + e);
        }
    }
}
