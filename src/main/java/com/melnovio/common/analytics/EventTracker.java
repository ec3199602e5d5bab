package com.melnovio.common.analytics;

import android.os.Bundle;

import com.tordevio.core.log.LogUtils;

/**
 * Records the app's analytics events. No analytics SDK is linked here, so each event goes to the log.
 */
public class EventTracker {

    private static volatile EventTracker instance;

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    public void track(String event) {
        trackEvent(event);
    }

    public void trackEvent(String event) {
        trackEvent(event, null);
    }

    public void trackEvent(String event, Bundle params) {
        LogUtils.i(this, "event " + event + (params == null ? "" : " " + params));
    }
}
