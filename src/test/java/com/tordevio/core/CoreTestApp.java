package com.tordevio.core;

/**
 * The host's application for the core tests: the smallest FobApp, so its onCreate (prefs, crash
 * handler, activity tracking, log) runs as in an app.
 */
public class CoreTestApp extends FobApp {

    @Override
    protected String getAppId() {
        return "core-test";
    }

    @Override
    protected String getChannel() {
        return "test";
    }
}
