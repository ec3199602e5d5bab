package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;

import com.melnovio.common.app.AppAdController;
import com.tordevio.core.CoreTestApp;
import com.tordevio.core.url.UrlSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubApiServer;

/** JOBS row 16: the API host check over UrlSwitcher, and the app's IP from the chosen host. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = CoreTestApp.class)
public class AdApiTest {
    private static final String FIRST = "http://127.0.0.1:18080/";
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StubApi.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void hostCheckFailsOverAndIpComesFromTheServer() throws Exception {
        // the check picked the first host and asked it for the app's address
        assertEquals(1, ApiHostChecker.urlTestTimes);
        assertEquals(FIRST, ApiHostChecker.getHost());
        long deadline = System.currentTimeMillis() + 5000;
        while (AppAdController.getInstance().getAppInfo().getIp() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("127.0.0.1", AppAdController.getInstance().getAppInfo().getIp());

        // no host answers: three tries each, then back to the first
        server.stop();
        server = null;
        ApiHostChecker.check();
        assertEquals(6, ApiHostChecker.urlTestTimes);
        assertEquals(FIRST, ApiHostChecker.getHost());

        // after a failover to the second host, checks with every host failing end on the first too
        UrlSwitcher switcher = UrlSwitcher.getInstance();
        for (int i = 0; i < 3; i++) {
            switcher.reportFailure(FIRST);
        }
        assertEquals("http://localhost:18080/", switcher.getCurrentUrl());
        for (int i = 0; i < 2; i++) {
            ApiHostChecker.check();
            assertEquals(FIRST, ApiHostChecker.getHost());
        }
        assertEquals(FIRST, switcher.getCurrentUrl());
    }
}
