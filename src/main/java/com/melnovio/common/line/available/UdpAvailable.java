/*
 * Runs a UDP ping against the line's udpingPort on the shared executor and stores the outcome
 * through reportUdping. That call posts no EventBus event, so a UDP ping never counts toward
 * LineTester's group completion.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.udping.Udping;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * 执行udpping，测试线路质量
 */

public class UdpAvailable extends AbstractAvailable {

    ExecutorService executor;
    private boolean cancelled;

    public
    UdpAvailable(LineInfo line, String tag, ExecutorService executor) {
        super(line, tag);
        setExecutor(executor);
    }

    private void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void start() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // stop only sets this flag, so it works only while the task still waits in the
                // queue. A ping that is already running completes and reports.
                if(cancelled) {
                    LogUtils.i("UdpingAvailable cancel");
                    return;
                }
                LogUtils.d("UdpingAvailable start!!!");
                // Locale.US keeps the port digits ASCII in the host:port string.
                Udping.UdpResult result = Udping.startUdpPing(String.format(Locale.US, "%s:%d", line.ipaddr, line.udpingPort), 50, 3, 128);
                LogUtils.d("UdpingAvailable end result = > " + result);
                reportUdping(new UdpingResult(result.avg, result.lost));
            }
        });
    }

    @Override
    public void stop() {
        cancelled = true;
    }

}
