package com.tordevio.core.util;

import android.app.Activity;

import com.tordevio.core.log.LogUtils;

public class ActivityUtils {

    /**
     * Records each created activity, with its task and the intent that started it, in the log.
     * The activity list itself is kept by ActivityStack.
     */
    public static void onActivityCreated(Activity activity) {
        LogUtils.i("ActivityUtils", "created %s task=%d intent=%s", activity.getClass().getName(),
                activity.getTaskId(), activity.getIntent());
    }
}
