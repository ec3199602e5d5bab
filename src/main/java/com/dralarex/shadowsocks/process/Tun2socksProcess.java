package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * tun2socks with the command line SsOperator builds; it waits for the tun descriptor on
 * --sock-path.
 */
public class Tun2socksProcess extends NativeProcess {

    private Tun2socksProcess() {
        super(Constants.Executable.TUN2SOCKS);
    }

    public static Tun2socksProcess createTun2socks(Context context) {
        return new Tun2socksProcess();
    }

    public void start(String cmdLine, SsCallback callback) {
        exec(cmdLine, callback);
    }
}
