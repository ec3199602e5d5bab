/*
 * Exercises VpnConnector2 against the stub API server, the same way the main screen connects. A
 * GTS line is started through a bound ShadowVPNService. An SS line goes through a recording binder
 * bound for the ShadowsocksVpnService action. The failure paths each end in a ConnectErrorEvent.
 * setUp starts the stub API and host check, prepares SsHost under a base directory and registers
 * the Events collector. It also resets ConnectManager and loads regions, which region() looks
 * names up in. await advances the main looper clock so the connectors' delayed retries run.
 * tearDown reverses the registration, resets, stops the server and kills the processes SsHost
 * lists under base.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.SsHost;
import com.dralarex.shadowsocks.database.SsConfig;
import com.melnovio.common.api.StubApi;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.connect.g.ConnectEvents;
import com.melnovio.common.connect.g.VpnConnector2;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.RegionManager;
import com.tordevio.core.CoreTestApp;
import com.tordevio.core.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.shadowvpn.shadowvpn.service.ShadowVPNService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubApiServer;

/**
 * Connecting as the main screen does it: VpnConnector2 against the stub API server, with the VPN engine
 * (or the GTS stand-in) as the services the device would run. Lines: stubs/server/api-data.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = CoreTestApp.class, shadows = SsHost.ShadowBuilder.class)
public class ConnectTest {
    /**
     * Gives the connector a BaseTikActivity to connect from; it adds nothing.
     */
    public static class TestActivity extends BaseTikActivity {
    }

    /** Everything the connection posts. */
    public static class Events {
        /**
         * Copy-on-write, because events can be added while the test thread reads or clears the
         * list.
         */
        final List<Object> all = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(ConnectEvents.ConnectedEvent e) { all.add(e); }

        @Subscribe
        public void on(ConnectEvents.DisconnectedEvent e) { all.add(e); }

        @Subscribe
        public void on(ConnectEvents.ConnectErrorEvent e) { all.add(e); }

        /**
         * Only the status is stored, so tests look for Constants.State values with contains.
         */
        @Subscribe
        public void on(ConnectEvents.VpnProcessEvent e) { all.add(e.status); }

        boolean has(Class<?> type) {
            return all.stream().anyMatch(type::isInstance);
        }

        /**
         * The message of the first ConnectErrorEvent, or null until one arrives.
         */
        String error() {
            return all.stream().filter(e -> e instanceof ConnectEvents.ConnectErrorEvent)
                    .map(e -> ((ConnectEvents.ConnectErrorEvent) e).msg).findFirst().orElse(null);
        }
    }

    private Application app;
    private StubApiServer server;
    private File base;
    private final Events events = new Events();
    private TestActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubApi.start(app);
        base = SsHost.setUp(app, TestActivity.class);
        EventBus.getDefault().register(events);
        // Connection state left by an earlier test would otherwise carry over into this one.
        ConnectManager.getInstance().reset();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // blockingFirst waits until the regions are loaded, so region() can find names.
        RegionManager.getInstance().loadRegions().blockingFirst();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(events);
        ConnectManager.getInstance().reset();
        server.stop();
        // kill -9 each process SsHost reports under base, so engine processes started in a test do
        // not outlive it.
        for (String pid : SsHost.processes(base.getPath())) {
            new ProcessBuilder("kill", "-9", pid).start().waitFor();
        }
    }

    private static RegionList.Region region(String name) {
        // get() throws NoSuchElementException when the stub data has no region with that name.
        return RegionManager.getInstance().getRegions().stream().filter(r -> name.equals(r.name)).findFirst().get();
    }

    /** Runs the main looper, its clock included (the connectors retry a second apart), until cond holds. */
    private static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + ms + " ms");
            }
            // idleFor moves the looper clock 100 ms ahead and runs tasks that come due, so delayed
            // retries fire. The sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Map<String, String> awaitReport(String store) throws Exception {
        // Waits up to 20 seconds for the first report the server holds for the given store.
        await(() -> !server.reports(store).isEmpty(), 20000);
        return server.reports(store).get(0);
    }

    /** The intent the connector started ShadowVPNService with. */
    private Intent awaitGtsStart() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> {
            // Started-service intents are removed one at a time. Those without extra_vpn_server_ip
            // are skipped. The GTS start is kept in the one-element array, which the lambda can
            // write to.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.hasExtra("extra_vpn_server_ip")) {
                started[0] = next;
            }
            return started[0] != null;
        }, 10000);
        return started[0];
    }

    @Test
    public void gtsLineConnectsThroughShadowVpnServiceAndFailsWhenItsServerIsDown() throws Exception {
        RegionManager.getInstance().setVpnMode(Constants.Proto.GTS);
        ShadowVPNService gts = Robolectric.buildService(ShadowVPNService.class).create().get();
        Intent intent = new Intent(app, ShadowVPNService.class);
        // Binding to the ShadowVPNService intent hands back the built service's binder, so the
        // connector talks to a real instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShadowVPNService.class), gts.onBind(intent));
        // A listener on 18390 answers for the line's GTS server, matching the expected port below.
        try (ServerSocket gtsServer = new ServerSocket(18390, 5, InetAddress.getByName("127.0.0.1"))) {
            VpnConnector2.getInstance().connect(activity, region("Tokyo"));
            Intent started = awaitGtsStart();
            assertEquals("127.0.0.1", started.getStringExtra("extra_vpn_server_ip"));
            assertEquals(18390, started.getIntExtra("extra_vpn_port", 0));
            assertEquals("stub-token", started.getStringExtra("extra_vpn_user_token"));
            assertEquals("10.7.0.2", started.getStringExtra("extra_vpn_local_ip"));
            assertEquals(1400, started.getIntExtra("extra_vpn_maximum_transmission_units", 0));
            // Robolectric does not deliver the start itself, so the captured intent is handed to
            // onStartCommand.
            gts.onStartCommand(started, 0, 1);
            await(() -> events.has(ConnectEvents.ConnectedEvent.class), 10000);
            assertTrue(ConnectManager.getInstance().isVpnMode());
            assertTrue(ConnectManager.getInstance().isConnected());

            events.all.clear();
            VpnConnector2.getInstance().disconnect();
            await(() -> events.all.contains(Constants.State.STOPPED), 10000);
            assertTrue(events.has(ConnectEvents.DisconnectedEvent.class));
            assertFalse(gts.isRunning());
        }
        // the GTS server is gone: ERROR, and the session is dropped
        events.all.clear();
        VpnConnector2.getInstance().connect(activity, region("Tokyo"));
        gts.onStartCommand(awaitGtsStart(), 0, 2);
        await(() -> events.all.contains(Constants.State.ERROR), 10000);
        assertFalse(events.has(ConnectEvents.ConnectedEvent.class));
        assertNull(ConnectManager.getInstance().getConnectInfo());
    }

    /** The SS service as a binder that records what it is started with. */
    static class RecordingService extends IShadowsocksService.Stub {
        volatile SsConfig started;
        IShadowsocksCallback callback;

        /**
         * The state reads CONNECTED once start has stored a config.
         */
        @Override public int getState() { return started == null ? Constants.State.STOPPED : Constants.State.CONNECTED; }
        @Override public void registerCallback(IShadowsocksCallback cb) { callback = cb; }
        @Override public void unregisterCallback() { callback = null; }
        @Override public String getModel() { return ""; }
        @Override public int changeModel(String model) { return 0; }
        @Override public void stop() { }
        @Override public void start(SsConfig config) throws RemoteException {
            started = config;
            // Reporting CONNECTED through the callback is what ends the connector's wait. start
            // needs registerCallback to have run first, or callback is null.
            callback.onStatusChanged(Constants.State.CONNECTED);
        }
    }

    @Test
    public void directAppsBypassTheVpnOnLinesWithoutBt() throws Exception {
        RecordingService ss = new RecordingService();
        Intent intent = new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShadowsocksVpnService.class), (IBinder) ss);
        // A comma-separated package list, expected unchanged in SsConfig.directApps.
        PrefsUtils.put(AppAdController.KEY_DIRECT_APPS, "com.example.game,com.example.torrent");
        VpnConnector2.getInstance().connect(activity, region("US West"));
        await(() -> ss.started != null, 10000);
        // The US West line has no BT support, which is the case where the direct apps are passed
        // on.
        assertFalse(ConnectManager.getInstance().isSupportBt());
        assertEquals("com.example.game,com.example.torrent", ss.started.directApps);
        assertEquals("127.0.0.1", ss.started.host);
        assertEquals(18388, ss.started.remotePort);
    }

    @Test
    public void failuresEndInConnectErrorEventAndReset() throws Exception {
        // no line of the auto region speaks SSW: no usable line, before any session is asked for
        RegionManager.getInstance().setVpnMode(Constants.Proto.SSW);
        VpnConnector2.getInstance().connect(activity);
        await(() -> events.error() != null, 10000);
        assertTrue(events.error(), events.error().startsWith("no usable line"));
        assertTrue(awaitReport("client_connect_log").get("error").startsWith("no usable line"));
        // server.requests holds request lines. The absence of POST /connect shows that the failure
        // came before any session was requested.
        assertFalse(server.requests.contains("POST /connect"));

        // the server has no GTS session for the selected line: its refusal reaches the callback
        events.all.clear();
        RegionManager.getInstance().setVpnMode(Constants.Proto.GTS);
        RegionManager.getInstance().setSelectedRegion(region("US West"));
        VpnConnector2.getInstance().connect(activity);
        await(() -> events.error() != null, 10000);
        assertTrue(events.error(), events.error().startsWith("no line available"));
        assertNull(ConnectManager.getInstance().getConnectInfo());

        // the SS service never binds: three retries a second apart, then the error and a reset
        events.all.clear();
        RegionManager.getInstance().setVpnMode(Constants.Proto.AUTO);
        // declareActionUnbindable makes binding to the SS service action fail, so the connector
        // uses up its retries.
        shadowOf(app).declareActionUnbindable(Constants.Action.SERVICE);
        VpnConnector2.getInstance().connect(activity, region("US West"));
        await(() -> events.error() != null, 20000);
        assertTrue(events.error(), events.error().startsWith("checkBeforeConnect"));
        assertNull(ConnectManager.getInstance().getConnectInfo());
        assertFalse(ConnectManager.getInstance().isConnected());
    }
}
