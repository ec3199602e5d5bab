/*
 * Builds the ss-local command line from the config and launches it through NativeProcess.exec.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * ss-local on 127.0.0.1 with BASE/ss-local-vpn.conf, which SsOperator writes first; with UDP DNS it
 * also relays UDP for tun2socks.
 */
public class SsLocalProcess extends NativeProcess {
    private final SsConfig config;

    private SsLocalProcess(SsConfig config) {
        super(Constants.Executable.SS_LOCAL);
        this.config = config;
    }

    public static SsLocalProcess createSsLocal(Context context, SsConfig config) {
        return new SsLocalProcess(config);
    }

    public void start(SsCallback callback) {
        // The config file must already exist in BASE when start runs, since its path is not
        // checked here.
        String cmd = exe(Constants.Executable.SS_LOCAL) + " -b 127.0.0.1 -c " + Constants.Path.BASE + "/ss-local-vpn.conf";
        if (config.isUdpdns()) {
            // -u turns on the UDP relay, so the command then ends in "ss-local-vpn.conf -u".
            cmd = cmd + " -u";
        }
        exec(cmd, callback);
    }
}
