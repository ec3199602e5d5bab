/*
 * Runs the real VPN service end to end under Robolectric. Each test binds the service and uses a
 * local ss-server as the line. Connections start from another thread, and the test waits on the
 * state codes a Recorder callback collects. Setup gives each test a new data folder, free ports
 * and a new server. Teardown stops a running service, destroys the server and SIGKILLs any process
 * whose command line still names the data folder. The tests cover a failed establish, a refused
 * second start, recovery after ss-local dies, reports reaching a new callback once, and the Go
 * engine's paths and error states.
 */
package com.dralarex.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.netlive.LiveCollect;
import com.dralarex.shadowsocks.trafficstats.FobTraffic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Builder shadow records routes and disallowed apps, and it can make establish fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SsHost.ShadowBuilder.class)
public class ShadowsocksVpnServiceTest {
    /**
     * Cipher shared by ss-server and every SsConfig, so the client and the line agree.
     */
    private static final String METHOD = "chacha20-ietf-poly1305";
    private static final String PASSWORD = "line-secret";

    /**
     * Stores each callback in copy-on-write lists, because the service may call in from other
     * threads while the test thread reads and waits.
     */
    static class Recorder extends IShadowsocksCallback.Stub {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<VpnLiveInfo> liveInfos = new CopyOnWriteArrayList<>();
        final List<TrafficUploadInfo> traffic = new CopyOnWriteArrayList<>();

        @Override public void onStatusChanged(int status) { states.add(status); }
        @Override public void onProcessChanged(String process) { messages.add(process); }
        @Override public void onLastLiveInfo(VpnLiveInfo info) { liveInfos.add(info); }
        @Override public void onLastTimeTraffic(TrafficUploadInfo info) { traffic.add(info); }
    }

    private Application app;
    private File base;
    private int linePort;
    private Process ssServer;
    private IShadowsocksService service;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Activity.class is passed to FobSs.init as both screens.
        base = SsHost.setUp(app, Activity.class);
        linePort = SsHost.freePort();
        // startSsServer returns only once the port accepts connections.
        ssServer = SsHost.startSsServer(linePort, PASSWORD, METHOD);
        service = SsHost.bind(app);
        recorder = new Recorder();
        service.registerCallback(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // Stops only a running service; a test that already reached STOPPED is left alone.
        if (service.getState() != Constants.State.STOPPED) {
            service.stop();
        }
        ssServer.destroy();
        // Matching on the data folder path limits the kill to this test's processes; kill -9
        // cannot be caught or ignored.
        for (String pid : SsHost.processes(base.getPath())) {
            new ProcessBuilder("kill", "-9", pid).start().waitFor();
        }
    }

    private SsConfig ssConfig() throws Exception {
        // Each config points at the local line with the shared cipher and a new local port, with
        // the kill switch off.
        SsConfig config = new SsConfig("test", "127.0.0.1", PASSWORD, METHOD, linePort);
        config.localPort = SsHost.freePort();
        config.isKillSwitch = false;
        return config;
    }

    /** Starts on another thread, as a binder call from the app process arrives. */
    private Thread startAsync(SsConfig config) {
        Thread thread = new Thread(() -> {
            try {
                service.start(config);
            } catch (Exception e) {
                // Rethrowing ends only this thread; the test sees the failure as missing states,
                // not as an exception.
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    private void awaitState(int state) throws Exception {
        // Looks for the state anywhere in the recorded history, so a state that has already passed
        // still counts.
        SsHost.await(() -> recorder.states.contains(state), 20000);
    }

    @Test
    public void establishFailureEndsInErrorThenStopped() throws Exception {
        SsHost.ShadowBuilder.establishNull = true;
        PackageInfo direct = new PackageInfo();
        direct.packageName = "com.example.direct";
        // Only com.example.direct is installed, so the shadow refuses com.example.gone.
        shadowOf(app.getPackageManager()).installPackage(direct);
        SsConfig config = ssConfig();
        // an app that is gone does not keep the later direct apps in the tunnel
        config.directApps = "com.example.gone,com.example.direct";
        // join means start has returned, but the STOPPED callback may still be on its way, hence
        // the await.
        startAsync(config).join();
        awaitState(Constants.State.STOPPED);
        // The installed app was still disallowed, so the missing app was skipped rather than
        // ending the list.
        assertTrue(SsHost.ShadowBuilder.calls.contains("disallow com.example.direct"));
        assertTrue(recorder.states.indexOf(Constants.State.ERROR) < recorder.states.indexOf(Constants.State.STOPPED));
        assertFalse(recorder.states.contains(Constants.State.CONNECTED));
        // No process for this data folder may survive the failed start.
        assertTrue(SsHost.processes(base.getPath()).isEmpty());
    }

    @Test
    public void startWhileConnectingIsRefusedAndDeadSsLocalIsRetried() throws Exception {
        // The first start holds its thread through CONNECTING, so the second start runs while the
        // first is still connecting.
        Thread first = startAsync(ssConfig());
        awaitState(Constants.State.CONNECTING);
        // Called on the test thread. The refusal shows as an ERROR state, not as an exception.
        service.start(ssConfig());
        awaitState(Constants.State.ERROR);
        first.join();
        awaitState(Constants.State.CONNECTED);
        assertEquals(Constants.State.CONNECTED, service.getState());

        // ss-local is found by its config file path inside the data folder, and exactly one must
        // be running.
        List<String> ssLocal = SsHost.processes(base.getPath() + "/ss-local-vpn.conf");
        assertEquals(1, ssLocal.size());
        // A SIGKILL from outside; the service must notice and report DEAD.
        new ProcessBuilder("kill", "-9", ssLocal.get(0)).start().waitFor();
        SsHost.await(() -> {
            try {
                // A failing binder call counts as not yet DEAD, and polling continues.
                return service.getState() == Constants.State.DEAD;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        // "retry:" made the service kill the other processes too
        SsHost.await(() -> recorder.messages.stream().anyMatch(m -> m.startsWith("retry:ss-local")), 5000);
        // Every process under the data folder must be gone after the retry.
        SsHost.await(() -> {
            try {
                return SsHost.processes(base.getPath()).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void liveChecksAndTrafficReachTheNextClientOnce() throws Exception {
        SsConfig config = ssConfig();
        config.isEnableLog = true;
        startAsync(config).join();
        awaitState(Constants.State.CONNECTED);
        // FobLive's first check runs 2 s after connecting, through ss-local to the line, and reads for 2 s
        Thread.sleep(5000);
        service.stop();
        awaitState(Constants.State.STOPPED);

        // a new callback replaces the old one, which hears nothing more
        Recorder first = recorder;
        // Count heard before the swap. It is compared later to show that the first recorder heard
        // nothing more.
        int heard = first.liveInfos.size();
        Recorder next = new Recorder();
        service.registerCallback(next);
        recorder = next;
        SsConfig again = ssConfig();
        again.isEnableLog = true;
        startAsync(again).join();
        awaitState(Constants.State.CONNECTED);
        // These reports describe the session stopped above: one check, lasting over 3 s.
        SsHost.await(() -> !next.liveInfos.isEmpty() && !next.traffic.isEmpty(), 5000);
        VpnLiveInfo live = next.liveInfos.get(0);
        assertEquals("127.0.0.1", live.serverIp);
        assertEquals("ss-all", live.connectMode);
        assertEquals(heard, first.liveInfos.size());
        assertEquals(1, live.checkTimes);
        assertEquals(1, live.successTimes);
        assertTrue(live.lastTimeSuccess);
        assertTrue(live.duration >= 3);
        TrafficUploadInfo traffic = next.traffic.get(0);
        assertEquals("127.0.0.1", traffic.serverIp);
        assertTrue(traffic.duration >= 3);
        // handed out once
        assertNull(LiveCollect.get().getLiveInfoToUpload());
        assertNull(FobTraffic.get().getUploadInfo());

        // the line goes down before the first check: ss-local closes the check's connection
        ssServer.destroy();
        // Waits longer than the 2 s check delay plus its 2 s read before stopping.
        Thread.sleep(4000);
        service.stop();
        awaitState(Constants.State.STOPPED);
        // Read from the collector directly, since no later connect passes it to a callback.
        VpnLiveInfo down = LiveCollect.get().getLiveInfoToUpload();
        assertEquals(1, down.checkTimes);
        assertEquals(0, down.successTimes);
        assertFalse(down.lastTimeSuccess);
    }

    @Test
    public void goEngineLinesFollowTheStandIn() throws Exception {
        // A plain listening socket on a free port is the line; these checks look only at states
        // and the local port.
        try (ServerSocket line = new ServerSocket(0)) {
            // SSW through the Go engine: it listens on the local port and reaches the line
            SsConfig ssw = ssConfig();
            ssw.proto = "SSW";
            ssw.isUseGo = true;
            ssw.isEnableMpx = false;
            ssw.udpdns = true;
            ssw.remotePort = line.getLocalPort();
            startAsync(ssw).join();
            awaitState(Constants.State.CONNECTED);
            // The local port accepts connections while connected and refuses them after stop.
            assertTrue(SsHost.canConnect(ssw.localPort));
            service.stop();
            awaitState(Constants.State.STOPPED);
            assertFalse(SsHost.canConnect(ssw.localPort));

            // Trojan from the line's fields, then from an imported config whose local address and
            // port are overridden
            String imported = "{\"run_type\":\"client\",\"local_addr\":\"0.0.0.0\",\"local_port\":1,"
                    + "\"remote_addr\":\"127.0.0.1\",\"remote_port\":" + line.getLocalPort()
                    + ",\"password\":[\"p\"],\"ssl\":{\"sni\":\"line.test\"}}";
            // The null case builds the config from the line's fields; the second pass uses the
            // imported JSON.
            for (String json : new String[]{null, imported}) {
                SsConfig trojan = ssConfig();
                trojan.proto = "TROJAN";
                trojan.udpdns = true;
                trojan.remotePort = line.getLocalPort();
                trojan.trojanJson = json;
                // Cleared, so awaitState sees this round's CONNECTED and not the one from the
                // previous pass.
                recorder.states.clear();
                startAsync(trojan).join();
                awaitState(Constants.State.CONNECTED);
                // The listener may come up after CONNECTED is reported, so the test polls instead
                // of checking once.
                SsHost.await(() -> SsHost.canConnect(trojan.localPort), 5000);
                service.stop();
                awaitState(Constants.State.STOPPED);
                SsHost.await(() -> !SsHost.canConnect(trojan.localPort), 5000);
            }
        }

        // an unreachable line times out: SSW_TIME_OUT, never CONNECTED; with MPX it is an "ssw-error:"
        SsConfig down = ssConfig();
        down.proto = "SSW";
        down.isUseGo = true;
        down.isEnableMpx = false;
        // A port that has just been freed has no listener, so the line cannot be reached.
        down.remotePort = SsHost.freePort();
        recorder.states.clear();
        startAsync(down).join();
        awaitState(Constants.State.STOPPED);
        assertTrue(recorder.states.contains(Constants.State.SSW_TIME_OUT));
        assertFalse(recorder.states.contains(Constants.State.CONNECTED));
        // The same unreachable line with MPX on must report through a message instead.
        down.isEnableMpx = true;
        recorder.states.clear();
        startAsync(down).join();
        awaitState(Constants.State.STOPPED);
        assertTrue(recorder.messages.stream().anyMatch(m -> m.startsWith("ssw-error:")));
        assertFalse(recorder.states.contains(Constants.State.CONNECTED));

        // the local port in use: SYSTEM_ERROR
        try (ServerSocket busy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            SsConfig taken = ssConfig();
            taken.proto = "SSW";
            taken.isUseGo = true;
            taken.isEnableMpx = false;
            taken.localPort = busy.getLocalPort();
            recorder.states.clear();
            startAsync(taken).join();
            awaitState(Constants.State.STOPPED);
            assertTrue(recorder.states.contains(Constants.State.SYSTEM_ERROR));
        }
    }
}
