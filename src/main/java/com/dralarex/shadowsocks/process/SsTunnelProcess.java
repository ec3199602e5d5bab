/*
 * Builds the ss-tunnel command line from the config and launches it through NativeProcess.exec.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * ss-tunnel with BASE/ss-tunnel-vpn.conf: carries pdnsd's upstream queries to the config's DNS
 * server through the line.
 */
public class SsTunnelProcess extends NativeProcess {
    private final SsConfig config;

    private SsTunnelProcess(SsConfig config) {
        super(Constants.Executable.SS_TUNNEL);
        this.config = config;
    }

    public static SsTunnelProcess createSsTunnel(Context context, SsConfig config) {
        return new SsTunnelProcess(config);
    }

    public void start(SsCallback callback) {
        exec(exe(Constants.Executable.SS_TUNNEL) + " -b 127.0.0.1 -c " + Constants.Path.BASE + "/ss-tunnel-vpn.conf"
                + " -L " + config.getDnsIp() + ":" + config.getDnsPort(), callback);
    }
}
