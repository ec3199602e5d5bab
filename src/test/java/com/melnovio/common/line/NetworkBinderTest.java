package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.melnovio.common.api.StubApi;
import com.melnovio.common.line.available.NetworkBinder;
import com.tordevio.core.FobApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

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

            // Wi-Fi comes up and the process moves to it; when it goes, to a network still up
            ShadowConnectivityManager shadow = shadowOf(manager);
            Network wifi = ShadowNetwork.newInstance(7);
            shadow.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
                callback.onAvailable(wifi);
            }
            assertEquals(wifi, manager.getBoundNetworkForProcess());
            shadow.removeNetwork(wifi);
            for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
                callback.onLost(wifi);
            }
            assertNotNull(manager.getBoundNetworkForProcess());
            assertNotEquals(wifi, manager.getBoundNetworkForProcess());

            // once cleared, a network coming up does not bind the process again
            NetworkBinder.getInstance().clearBindNetwork();
            assertNull(manager.getBoundNetworkForProcess());
            for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
                callback.onAvailable(manager.getActiveNetwork());
            }
            assertNull(manager.getBoundNetworkForProcess());
        } finally {
            server.stop();
        }
    }
}
