/*
 * Keeps one shared instance that runs the local proxy side of the VPN. It starts one of three back
 * ends: the GOProtocol library (websocket or plain TCP/UDP), a Trojan client, or ss-local together
 * with a pdnsd plus ss-tunnel DNS chain. After that, startTun2Sock starts tun2socks, which
 * forwards the VPN descriptor to the local SOCKS port. init must run first, because each start
 * path is guarded by checkInit on ssConfig. The process handles are fields: start and
 * startTun2Sock set them, isSsProcessAlive reads them, and killProcess destroys and clears them.
 */
package com.dralarex.shadowsocks.operator;

import GOProtocol.GOProtocol;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tordevio.core.log.LogConfig;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DateUtils;
import com.tordevio.core.util.JsonUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.process.PdnsdProcess;
import com.dralarex.shadowsocks.process.SsLocalProcess;
import com.dralarex.shadowsocks.process.SsTunnelProcess;
import com.dralarex.shadowsocks.process.Tun2socksProcess;
import com.dralarex.shadowsocks.trojan.TrojanConfig;
import com.dralarex.shadowsocks.trojan.TrojanInfo;
import com.dralarex.shadowsocks.utils.ConfigUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

public class SsOperator {

    //for ss-local
    private SsLocalProcess sslocalProcess;
    //for dns
    private PdnsdProcess pdnsdProcess;
    private SsTunnelProcess sstunnelProcess;
    private Tun2socksProcess tun2socksProcess;
    private Context context;
    private SsConfig ssConfig;

    /**
     * volatile is needed for the double-checked locking in get, so a thread that sees a non-null
     * reference also sees a fully constructed object.
     */
    private volatile static SsOperator singleton;
    private SsOperator() {
    }

    /**
     * The lock is taken only while no instance exists. The second null check inside the lock stops
     * two threads that both passed the outer check from creating two instances.
     */
    public static SsOperator get(){

        if (singleton == null) {
            synchronized (SsOperator.class) {
                if (singleton == null) {
                    singleton = new SsOperator();
                }
            }
        }
        return singleton;

    }

    /**
     * Returns false and logs the caller label ctx when init has not supplied a config. Every
     * starter and the go-library stop in killProcess use it as an early-exit guard.
     */
    private boolean checkInit(String ctx) {
        if (ssConfig == null) {
            LogUtils.e("method = " + ctx + " call but config not init ");
            return false;
        }
        return true;
    }

    /**
     * Builds a Trojan JSON config from ssConfig's local port, host, remote port and password, with
     * IPv6 turned off. start uses it when no imported trojanJson exists or the imported one fails
     * to parse.
     */
    private String getTrojanString() {
        TrojanConfig trojanConfig = new TrojanConfig();
        trojanConfig.setLocalPort(ssConfig.localPort);
        trojanConfig.setEnableIpv6(false);
        trojanConfig.setRemoteAddr(ssConfig.host);
        trojanConfig.setRemotePort(ssConfig.remotePort);
        trojanConfig.setPassword(ssConfig.password);
        String trojanJson = trojanConfig.generateTrojanConfigJSON();
        LogUtils.i("trojanConfig ==> " + trojanJson);
        return trojanJson;
    }

    private void startDnsDaemon(SsCallback callback) {

        if (!checkInit("startDnsDaemon")) return;

        // If createPdnsd returns null, nothing is started, but the log line below still prints.
        pdnsdProcess = PdnsdProcess.createPdnsd(context, ssConfig);
        if (pdnsdProcess != null) {
            pdnsdProcess.start(callback);
        }

        LogUtils.i("start DnsDaemon");
    }

    private void startDnsTunnel(SsCallback callback) {

        if (!checkInit("startDnsTunnel")) return;

        // Arguments must stay in the order the SHADOWSOCKS template expects: host, remote port,
        // local port, password, method, then a number (10 here versus 600 for ss-local).
        // startTcpDns calls this only when isUdpdns is false, so the local port resolves to
        // PdnsdProcess.getPdnsdPort().
        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS,
            ssConfig.host,
            ssConfig.remotePort,
            ssConfig.isUdpdns() ? ssConfig.localPort : PdnsdProcess.getPdnsdPort(),
            ssConfig.password,
            ssConfig.method,
            10);

        // The writer is closed before the tunnel process is created, which flushes the config text
        // to disk first.
        PrintWriter writer = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-tunnel-vpn.conf"));
        writer.println(conf);
        writer.close();

        sstunnelProcess = SsTunnelProcess.createSsTunnel(context, ssConfig);
        if (sstunnelProcess != null) {
            sstunnelProcess.start(callback);
        }

        LogUtils.i("start DnsTun");
    }

    private void startShadowsocksDaemon(SsCallback callback) {

        if (!checkInit("startShadowsocksDaemon")) return;

        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS,
            ssConfig.host,
            ssConfig.remotePort,
            ssConfig.localPort,
            ssConfig.password,
            ssConfig.method,
            600);

        // Same template as the DNS tunnel, but with ssConfig.localPort as the local port and 600
        // as the last value. The file is closed before ss-local is created.
        PrintWriter writer = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-local-vpn.conf"));
        writer.println(conf);
        writer.close();

        sslocalProcess = SsLocalProcess.createSsLocal(context, ssConfig);
        if (sslocalProcess != null) {
            sslocalProcess.start(callback);
        }

    }

    /**
     * Only in TCP DNS mode, pdnsd starts before ss-tunnel. The service itself is passed as the
     * SsCallback for both.
     */
    private void startTcpDns(ShadowsocksVpnService service) {
        if (!ssConfig.isUdpdns()) {
            startDnsDaemon(service);
            startDnsTunnel(service);
        }
    }

    /**
     * 只修改路由规则，切换路由; 0 代表成功 ， 非0 代表失败
     */
    public int changeRoute(String route) {
        // Only the in-memory config field changes. No running process is restarted here. Returns
        // -1 before init.
        if (ssConfig != null) {
            ssConfig.route = route;
            return 0;
        }
        return -1;
    }

    /**
     * 可以检测修改路由是否设置成功
     * @return route
     */
    public String getRoute() {
        // Returns an empty string before init, which lets callers tell an unset config from a set
        // route.
        return ssConfig != null ? ssConfig.route : "";
    }

    /**
     * Must be called before start or startTun2Sock. Calling it again replaces both references
     * without stopping any running process.
     */
    public void init(Context context, SsConfig config) {
        this.context = context;
        this.ssConfig = config;
    }

    /**
     * 检测ss 相关的进程是否存活
     * 未初始化、go lib 或 trojan 模式下返回 true
     */
    public boolean isSsProcessAlive() {
        // The do-while(false) acts as a breakable block. state starts true, so no config,
        // go-library mode and Trojan mode all report alive. It is set false before the process
        // checks, so any early break means dead. Example: in UDP DNS mode with ss-local alive, the
        // result is true without checking pdnsd or ss-tunnel.
        boolean state = true;
        do {

            if (ssConfig == null || ssConfig.isUseGo() || ssConfig.isTrojan()) {
                break;
            }

            state = false;

            if (sslocalProcess == null || !sslocalProcess.isAlive()) {
                break;
            }

            if (ssConfig.isUdpdns()) {
                state = true;
                break;
            }

            if (pdnsdProcess == null || !pdnsdProcess.isAlive()) {
                break;
            }

            if (sstunnelProcess == null || !sstunnelProcess.isAlive()) {
                break;
            }

            state = true;
        } while (false);
        return state;
    }

    /**
     * 杀死所有的相关进程，和相关的线程
     * 包括go lib ;trojan  ss; udp dns tcp dns;tun2sock
     */
    public void killProcess() {

        LogUtils.i("killProcess");

        //Trojan
        if (ssConfig != null && ssConfig.isTrojan()) {
            // Trojan is stopped through the library call because start runs it on a thread rather
            // than as a tracked process.
            GOProtocol.trojanStop();
        }

        //for tun2socks
        if (null != tun2socksProcess) {
            // Each handle is nulled after destroy, so a second killProcess skips it and
            // isSsProcessAlive reports dead.
            tun2socksProcess.destroy();
            tun2socksProcess = null;
        }

        //ss local
        if (sslocalProcess != null) {
            sslocalProcess.destroy();
            sslocalProcess = null;
        }

        if (null != sstunnelProcess) {
            sstunnelProcess.destroy();
            sstunnelProcess = null;
        }

        //pdnsd
        if (null != pdnsdProcess) {
            pdnsdProcess.destroy();
            pdnsdProcess = null;
        }

        // Processes are destroyed even without a config. The go-library stop needs ssConfig to
        // pick the right call, so it is skipped in that case.
        if (!checkInit("stop go lib")) return;

        //stop go lib
        if (ssConfig.isUseGo() || "SSW".equalsIgnoreCase(ssConfig.proto)) {
            try {
                LogUtils.i("stop go lib proto = ");
                if ("SSW".equalsIgnoreCase(ssConfig.proto)) {
                    if (ssConfig.isEnableMpx) {
                        LogUtils.i("GOProtocol.stopWebsocketMpx");
                        GOProtocol.stopWebsocketMpx();
                    } else {
                        LogUtils.i("GOProtocol.stopWebsocket");
                        GOProtocol.stopWebsocket();
                    }
                } else {
                    LogUtils.i("GOProtocol.stopTCPUDP");
                    GOProtocol.stopTCPUDP();
                }
            } catch (Exception e) {
                LogUtils.e("stop go lib proto = " + ssConfig.proto + " | Exception => " + e);
            }

            try {
                LogUtils.i("stop go finishLog ");
                GOProtocol.finishLog();
            } catch (Exception e) {
                LogUtils.w("stop go finishLog = Exception => " + e);
            }
        }
    }

    /**
     * 启动 本地代理
     */
    public boolean start(ShadowsocksVpnService service) {

        if (!checkInit("start")) return false;

        // Three modes: websocket through the go library, Trojan, or ss-local. Only a go-library
        // failure makes this return false.
        if (ssConfig.isWebSocket()) {

            Exception exception = null;
            try {
                // The minute-resolution timestamp gives each start minute its own log file. Starts
                // within the same minute share a path.
                String logoutPath = LogConfig.rootDir + LogConfig.logDir
                    + String.format("/%s-log.txt", DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd_HH_mm"));
                LogUtils.i("logoutPath ===> " + logoutPath);

                GOProtocol.setlogOut(logoutPath);

                if ("SSW".equalsIgnoreCase(ssConfig.proto)) {
                    LogUtils.i(String.format(Locale.US, "start go ssw and config is %s %s %s %d %s %d",
                        ssConfig.host,
                        ssConfig.url,
                        ssConfig.username,
                        ssConfig.remotePort,
                        ssConfig.method,
                        ssConfig.localPort));

                    if (ssConfig.isEnableMpx) {
                        // The MPX first-connection exception is read before starting so the catch
                        // block can compare its message. The timeout is converted from seconds to
                        // milliseconds, so an sswTimeout of 15 becomes 15000.
                        exception = GOProtocol.getMPXFirstConnectionFailException();
                        LogUtils.i("exception = > " + exception);
                        GOProtocol.setWSTimeout(ssConfig.sswTimeout * 1000);

                        LogUtils.i("GOProtocol.startWebsocketMpx");
                        GOProtocol.startWebsocketMpx(ssConfig.host,
                            ssConfig.url,
                            ssConfig.username,
                            ssConfig.remotePort,
                            ssConfig.method,
                            ssConfig.password,
                            ssConfig.localPort,
                            0L,
                            false);
                    } else {
                        LogUtils.i("GOProtocol.startWebsocket");
                        GOProtocol.startWebsocket(ssConfig.host,
                            ssConfig.url,
                            ssConfig.username,
                            ssConfig.remotePort,
                            ssConfig.method,
                            ssConfig.password,
                            ssConfig.localPort,
                            false);
                    }
                } else {
                    LogUtils.i("start go ss ");
                    GOProtocol.startTCPUDP(ssConfig.host,
                        ssConfig.remotePort,
                        ssConfig.method,
                        ssConfig.password,
                        ssConfig.localPort, false);
                }
                LogUtils.i("start go export success ~~ ");

                return true;
            } catch (Exception e) {
                String message = e.getMessage();
                service.changeProcess("error: start go method error => " + e);
                // Failures are sorted by message. One containing "address" triggers alterPort and
                // SYSTEM_ERROR. One matching the earlier MPX exception only reports an ssw-error.
                // Anything else is treated as SSW_TIME_OUT.
                if (!TextUtils.isEmpty(message) && message.contains("address")) {
                    ShadowsocksVpnService.alterPort();

                    LogUtils.e("start GO LIB error!!! => " + e);
                    service.changeState(Constants.State.SYSTEM_ERROR);
                } else if (null != exception && exception.getMessage().equals(e.getMessage())) {
                    service.changeProcess("ssw-error:" + e);
                } else {
                    service.changeState(Constants.State.SSW_TIME_OUT);
                }
            }

            return false;

        } else if (ssConfig.isTrojan()) {

            String trojanJson;

            // An imported JSON keeps its remote settings, but the local address, local port, UDP
            // timeout, log level and log file are overwritten. A parse failure falls back to the
            // generated config.
            if (TextUtils.isEmpty(ssConfig.trojanJson)) {
                trojanJson = getTrojanString();
            } else {
                try {
                    //用本地配置覆盖导入的json
                    TrojanInfo trojanInfo = JsonUtils.fromJson(ssConfig.trojanJson, TrojanInfo.class);
                    trojanInfo.setLocal_addr("127.0.0.1");
                    trojanInfo.setLocal_port(ssConfig.localPort);
                    //设置udp超时
                    trojanInfo.setUdp_timeout(30);
                    trojanInfo.setLog_level(1);
                    trojanInfo.setLog_file(LogConfig.rootDir + LogConfig.logDir + "/trojan_log.txt");

                    trojanJson = JsonUtils.toJson(trojanInfo);
                } catch (Exception e) {
                    LogUtils.w("from json error => " + e);
                    trojanJson = getTrojanString();
                }

                LogUtils.i("parse trojan json => " + trojanJson);
            }

            //API 19 及以上才启动 Trojan
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //在子线程中启动 Trojan
                final String finalTrojanString = trojanJson;
                // Trojan starts on a new thread, so start returns true before knowing whether it
                // succeeded, and errors are only logged. Below KITKAT nothing starts, yet true is
                // still returned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GOProtocol.startTrojanWithString(finalTrojanString);
                        } catch (Exception e) {
                            LogUtils.w("startProxyWithData => " + e);
                        }
                    }
                }).start();
            }

            return true;
        } else {
            LogUtils.i("start ss-local ss ");

            // ss-local starts first, then the TCP DNS chain. true is returned even if a create
            // call produced null.
            startShadowsocksDaemon(service);
            //tcp dns
            startTcpDns(service);
        }
        return true;
    }

    /**
     * 启动 turn2sock 代理
     */
    public void startTun2Sock(int vpnFd, final SsCallback callback) {

        if (!checkInit("startTun2Sock")) return;

        String cmd = String.format(Locale.ENGLISH, Constants.Path.EXE + "/libtun2socks.so " +
                        "--netif-ipaddr %s " +
                        "--netif-netmask 255.255.255.0 " +
                        "--socks-server-addr 127.0.0.1:%d " +
                        "--tunfd %d " +
                        "--tunmtu %d " +
                        "--loglevel 0 " +
                        "--sock-path %s " +
                        "--logger stdout"
                , String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "2")
                , ssConfig.localPort
                , vpnFd
                , Constants.Default.VPN_MTU
                , Constants.Path.BASE + "/sock_path"
        );

        if (ssConfig.isIpv6()) {
            LogUtils.i("turn2socks ipv6 !!!!!");
            cmd = cmd + " --netif-ip6addr " + String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "2");
        }

        // UDP DNS mode relays UDP through SOCKS. Otherwise DNS is sent to the VLAN "1" address on
        // pdnsd's local port, which needs the pdnsd chain from start.
        if (ssConfig.isUdpdns()) {
            cmd = cmd + " --enable-udprelay";
        } else {
            cmd = cmd + String.format(Locale.ENGLISH, " --dnsgw %s:%d",
                String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
        }

        // The handle is stored so killProcess can destroy it later. A null create leaves nothing
        // running and no error is reported.
        tun2socksProcess = Tun2socksProcess.createTun2socks(context);
        if (null != tun2socksProcess) {
            tun2socksProcess.start(cmd, callback);
        }
    }

}
