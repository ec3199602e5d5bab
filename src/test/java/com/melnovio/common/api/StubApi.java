package com.melnovio.common.api;

import android.app.Application;

import stubserver.StubApiServer;

/**
 * Test start of the API layer against the stub server on 127.0.0.1:18080 (the app's API host setting).
 */
public class StubApi {

    public static StubApiServer start(Application app) throws Exception {
        StubApiServer server = new StubApiServer().start();
        ApiConfig.init("svpn", "en");
        ApiHostChecker.init(app);
        ApiInitializer.init(app);
        ApiHostChecker.check();
        return server;
    }
}
