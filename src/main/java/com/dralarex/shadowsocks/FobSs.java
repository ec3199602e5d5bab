/*
 * Loads the two native libraries when the class is first used and stores the context and the two
 * classes passed to init. It fills Constants.Path from the application info, then starts the tools
 * process 500 ms later through FastTaskReceiver, so the paths are already set when that process
 * starts.
 */
package com.dralarex.shadowsocks;

import android.content.Context;

import com.tordevio.core.util.task.TaskExecutor;

public class FobSs {

    static {
        java.lang.System.loadLibrary("ss-init");
        java.lang.System.loadLibrary("gojni");
    }

    public static Context sContext = null;
    public static Class<?> sMainCls = null;
    public static Class<?> sBootCls = null;

    /**
     * Assigns the paths before posting the delayed start, so the runnable sees them filled in.
     */
    public static void init(final Context context, Class<?> cls, Class<?> bootCls) {
        sContext = context;
        sMainCls = cls;
        sBootCls = bootCls;
        //初始化执行目录等
        Constants.Path.BASE = context.getApplicationInfo().dataDir;
        Constants.Path.EXE = context.getApplicationInfo().nativeLibraryDir;
        TaskExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                FastTaskReceiver.startToolsProcess(context);
            }
        }, 500);
    }
}
