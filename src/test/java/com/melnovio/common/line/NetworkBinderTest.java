package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.melnovio.common.api.StubApi;
import com.melnovio.common.line.available.NetworkBinder;
import com.tordevio.core.FobApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkBinderTest {

    private static void awaitIpRequests(StubApiServer server, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (server.requests.stream().filter("GET /ip"::equals).count() < count) {
            assertTrue("no /ip request", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void bypassBindsTheProcessAndAsksItsIp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FobApp.appContext = app;
        StubApiServer server = StubApi.start(app);
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // the host check asks once; the bypass must ask again
            awaitIpRequests(server, 1);
            NetworkBinder.getInstance().bypassProcessNetwork();
            assertNotNull(manager.getBoundNetworkForProcess());
            assertEquals(manager.getActiveNetwork(), manager.getBoundNetworkForProcess());

            awaitIpRequests(server, 2);

            NetworkBinder.getInstance().clearBindNetwork();
            assertNull(manager.getBoundNetworkForProcess());
        } finally {
            server.stop();
        }
    }
}
