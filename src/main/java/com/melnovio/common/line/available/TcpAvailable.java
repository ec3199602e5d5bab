/*
 * Checks a line by opening a TCP connection to it. The constructor builds a SocketClient on the
 * shared executor with a 2000 ms timeout, and start connects. The first connect or error callback
 * reports the outcome once and closes the socket.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.socket.AbstractSocketListener;
import com.melnovio.common.line.socket.SocketCallback;
import com.melnovio.common.line.socket.SocketClient;
import com.melnovio.common.line.entity.LineInfo;

import java.util.concurrent.ExecutorService;

/**
 * 通过 tcp 的方式判断线路可用性
 */
public class TcpAvailable extends AbstractAvailable {
    final String tag2 = TcpAvailable.class.getSimpleName();
    private SocketClient probe;
    private SocketCallback probeCallback;
    // 超时的毫秒数
    private int timeoutMs = LineTester.DEFAULT_TIMEOUT_MS;
    private AbstractSocketListener connectListener = null;
    private AbstractSocketListener closeListener = null;

    public TcpAvailable(LineInfo line, String tag, ExecutorService executorService) {
        super(line, tag);
        // Building the probe here means it is non-null by the time start or stop is called.
        startProbe(executorService);
    }

    private void startProbe(ExecutorService es) {
        String log = "TCP|IP="+line.ipaddr;
        // 连接成功与失败的回调
        connectListener = new AbstractSocketListener(log) {
            @Override
            public void onConnected() {
                super.onConnected();
                LogUtils.d("connSuccess ");
                // A later onError after this success is ignored, because the base class accepts
                // only the first report.
                reportAvailable(true);
                stop();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                reportAvailable(false);
                LogUtils.d("connFailed ");
                stop();
            }
        };
        // A missing or zero detectPort falls back to port 8003, so a line with detectPort 0 is
        // probed at ipaddr:8003.
        int port = line.detectPort > 0 ? line.detectPort : 8003;
        probe = new SocketClient(line.ipaddr, port, timeoutMs, connectListener);
        probe.setExecutor(es);
        probe.setStopped(true);
    }

    @Override
    public void start() {
        probe.connect(null);
    }

    @Override
    public void stop() {
        probe.close();
        LogUtils.d("connect close ");
    }
}
