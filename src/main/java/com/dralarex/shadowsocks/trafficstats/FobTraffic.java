package com.dralarex.shadowsocks.trafficstats;

import android.net.TrafficStats;
import android.os.Process;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.TimeUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

/**
 * Counts the traffic of a session from this app's UID counters (the proxy processes run under
 * it) and keeps the last finished session until it is handed out.
 */
public class FobTraffic {
    private static final String VPN_TRAFFIC_KEY = "vpn_traffic_key";

    private static volatile FobTraffic singleton = null;

    private FobTraffic() {
    }

    public static FobTraffic get() {
        if (singleton == null) {
            synchronized (FobTraffic.class) {
                if (singleton == null) {
                    singleton = new FobTraffic();
                }
            }
        }
        return singleton;
    }

    private TrafficUploadInfo session;

    public synchronized void connect(SsConfig config) {
        session = new TrafficUploadInfo();
        session.serverIp = config.host;
        session.startTime = TimeUtils.now() / 1000;
        session.txBytes = TrafficStats.getUidTxBytes(Process.myUid());
        session.rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
    }

    /**
     * Ends the session and stores it as the pending record; without a session it does nothing.
     */
    public synchronized void disconnect() {
        if (session == null) {
            return;
        }
        session.duration = TimeUtils.now() / 1000 - session.startTime;
        session.txBytes = TrafficStats.getUidTxBytes(Process.myUid()) - session.txBytes;
        session.rxBytes = TrafficStats.getUidRxBytes(Process.myUid()) - session.rxBytes;
        LogUtils.i("traffic session => " + session);
        PrefsUtils.put(VPN_TRAFFIC_KEY, JsonUtils.toJson(session));
        session = null;
    }

    /**
     * The pending record, or null; it is cleared once handed out.
     */
    public synchronized TrafficUploadInfo getUploadInfo() {
        TrafficUploadInfo info = JsonUtils.fromJson(PrefsUtils.get(VPN_TRAFFIC_KEY, ""), TrafficUploadInfo.class);
        if (info != null) {
            PrefsUtils.put(VPN_TRAFFIC_KEY, "");
        }
        return info;
    }
}
