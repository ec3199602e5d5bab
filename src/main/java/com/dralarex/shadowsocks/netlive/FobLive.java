package com.dralarex.shadowsocks.netlive;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks the connection while it is up: each check opens a connection to the line through the
 * local SOCKS port and passes while the tunnel holds it open, and LiveCollect records the outcome.
 */
public class FobLive {
    private static final long FIRST_CHECK_SECONDS = 2;
    private static final long CHECK_PERIOD_SECONDS = 30;
    private static final int CHECK_TIMEOUT_MS = 5000;
    private static final int CHECK_READ_MS = 2000;

    private final SsConfig config;
    private ScheduledExecutorService timer;

    public FobLive(Context context, SsConfig config) {
        this.config = config;
    }

    /**
     * The previous connection's record, or null; each record is handed out once.
     */
    public VpnLiveInfo getLastLiveInfo() {
        return LiveCollect.get().getLiveInfoToUpload();
    }

    public void startCheck() {
        LiveCollect.get().initLiveCheck(config);
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LiveCollect.get().checkResult(new LiveResult(check()));
            }
        }, FIRST_CHECK_SECONDS, CHECK_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public void stopCheck() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        LiveCollect.get().disConnect();
    }

    private boolean check() {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", config.localPort));
        try (Socket socket = new Socket(proxy)) {
            socket.connect(InetSocketAddress.createUnresolved(config.host, config.remotePort), CHECK_TIMEOUT_MS);
            // ss-local answers the CONNECT by itself and closes at once when the line is down; a
            // connection that the line holds open (or answers) passes.
            socket.setSoTimeout(CHECK_READ_MS);
            try {
                return socket.getInputStream().read() != -1;
            } catch (SocketTimeoutException open) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.w("live check failed => " + e);
            return false;
        }
    }
}
