/*
 * Runs a device-wide VPN tunnel for one proxy configuration. startRunner stores the config, shifts
 * its local port and calls handleConnection. handleConnection uses startVpn and buildVpn to create
 * the tun interface, starts the proxy and tun2socks through SsOperator, then passes the tun
 * descriptor to a local socket path with sendFd. On success a ShadowsocksVpnThread, optional
 * traffic reporting and, on Android N and later, a FobLive checker are started; on failure
 * stopRunner tears down whatever exists. The fields conn, config, vpnThread and mFobLive are
 * shared by the start and stop paths, and every state change is also shown in one ongoing
 * notification.
 */
package com.dralarex.shadowsocks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.tordevio.core.log.LogUtils;
import com.tordevio.ss.R;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.netlive.FobLive;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.trafficstats.FobTraffic;
import com.dralarex.shadowsocks.utils.SsUtils;

import java.io.IOException;
import java.util.Locale;

public class ShadowsocksVpnService extends BaseService {
    private static final String TAG = ShadowsocksVpnService.class.getSimpleName();
    /**
     * Notification id used by every notify and cancel call, so at most one status notification
     * from this service is visible at a time.
     */
    private static final int SHADOWSOCKS_STATUS = 10001;
    public static final int defaultLocalPort = 1080;
    FobLive mFobLive;
    ShadowsocksVpnThread vpnThread;
    /**
     * Holds the established tun interface; null means no tunnel. buildVpn sets it, startVpn checks
     * it, and stopRunner closes and clears it.
     */
    ParcelFileDescriptor conn = null;
    private SsConfig config = null;

    /**
     * Static, so the offset is shared by every instance and survives between starts; startRunner
     * adds it to config.localPort.
     */
    private static int alterPort = 0;

    /**
     * Cycles the offset through 0..10: from 10 the next call gives 11, which wraps to 0.
     */
    public static void alterPort() {
        alterPort++;
        if (alterPort > 10) {
            alterPort = 0;
        }
    }

    /**
     * Configures the builder in a fixed order: session, MTU and IPv4 address, DNS, optional IPv6,
     * per-app filters, routes, then establish. The only result is the conn field, which stays null
     * on failure, with ERROR already reported.
     */
    private void buildVpn() {
        VpnService.Builder builder = new VpnService.Builder();
        String privateVlan = String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1");
        builder.setSession(config.name).setMtu(Constants.Default.VPN_MTU).addAddress(privateVlan, 24);

        // A remote DNS server is set only when isUseGo is false; the same condition further down
        // adds a /32 route so that DNS traffic enters the tunnel even when the chosen routes leave
        // that address out.
        if ((!config.isUseGo()) && config.isRemoteDns) {
            builder.addDnsServer(config.getDnsIp());
        }
        // IPv6 takes a /126 on the private v6 range and routes all of ::/0 into the tunnel.
        if (config.isIpv6()) {
            LogUtils.i("add ipv6 !!!!!");
            String pv6 = String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "1");
            builder.addAddress(pv6, 126);
            builder.addRoute("::", 0);
        }

        boolean supportApp = config.isSupportApp;
        LogUtils.i("isSupportApp ==> " + supportApp);
        // Builder app filters need API 21, so per-app rules are applied only on Lollipop or later
        // and only when the config enables them.
        if (SsUtils.isLollipopOrAbove() && supportApp) {
            String[] bypassApps;
            // directApps is a comma-separated package list; an empty value gives an empty array,
            // so the disallow loop below adds nothing from it.
            if (TextUtils.isEmpty(config.directApps)) {
                bypassApps = new String[0];
            } else {
                bypassApps = config.directApps.split(",");
            }
            boolean success = false;

            // The individual list is used only when route is not ALL and proxyApps is set. With
            // bypass each listed app is excluded; otherwise each listed package is allowed unless
            // it is blank, also in the direct list, or this app.
            if (!Constants.Route.ALL.equals(config.route) && config.proxyApps) {
                String[] apps = config.individual.split(",");
                for (String pkg : apps) {
                    try {
                        LogUtils.i("bypass... " + config.bypass);
                        if (config.bypass) {
                            builder.addDisallowedApplication(pkg);
                            LogUtils.i("addDisallowedApplication... " + pkg);
                        } else {
                            if (!TextUtils.isEmpty(pkg)
                                    && isNotInArrays(bypassApps, pkg)
                                    && !pkg.equals(getPackageName())) {
                                builder.addAllowedApplication(pkg);
                                LogUtils.i("addAllowedApplication... " + pkg);
                                success = true;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A bad package name only skips that entry; the loop continues with the
                        // rest.
                        LogUtils.e("Invalid package name" + e);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }
            }
            // Runs whenever no app was allowed: bypass mode, an empty list, or every entry
            // filtered out. VpnService.Builder throws if allowed and disallowed apps are mixed, so
            // this disallow-only pass must be skipped once anything was allowed. It excludes the
            // direct apps and this app's own package, keeping this app's traffic outside the
            // tunnel.
            if (!success) {
                //添加手动选择的直连应用
                for (String pkg : bypassApps) {
                    try {
                        LogUtils.i("addDisallowedApplication name = " + pkg);
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e("Invalid package name" + e);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }

                try {
                    if (!TextUtils.isEmpty(getPackageName())) {
                        LogUtils.i("addDisallowedApplication self = " + getPackageName());
                        builder.addDisallowedApplication(getPackageName());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    changeProcess("Invalid package name" + e);
                } catch (UnsupportedOperationException e) {
                    changeProcess("UnsupportedOperationException");
                }
            }
        } else {
            // 暂不支持分应用
            LogUtils.w("remove all app  config !!!");
        }
        // route_path decides the IPv4 routes: ALL takes the default route, BYPASS adds each CIDR
        // from bypass_private_route, and any other value falls back to the older route field.
        if (Constants.Route_PATH.ALL.equals(config.route_path)) {
            LogUtils.i("route_path is all add route 0.0.0.0 ~~~~~~~~~~");
            builder.addRoute("0.0.0.0", 0);
        } else if (Constants.Route_PATH.BYPASS.equals(config.route_path)) {
            LogUtils.i("route_path is bypass add route bypass_private_route ~~~~~~~~~~");
            String[] list = getResources().
                    getStringArray(R.array.bypass_private_route);
            for (int i = 0; i < list.length; i++) {
                String[] netAndMask = list[i].split("/");
                builder.addRoute(netAndMask[0], Integer.parseInt(netAndMask[1]));
            }
        } else {
            LogUtils.w("route_path is old");
            // In the older scheme, AI_PROXY and BYPASS_CHN both take the default route; every
            // other route value uses the private bypass list.
            if (Constants.Route.AI_PROXY.equals(config.route) || Constants.Route.BYPASS_CHN.equals(config.route)) {
                LogUtils.i("AI proxy route !!!!!!!! \u667a\u80fd\u5e94\u7528\u6a21\u5f0f");
                builder.addRoute("0.0.0.0", 0);
            } else {
                LogUtils.i("all route \u5168\u5c40\u6a21\u5f0f");
                String[] list = getResources().
                        getStringArray(R.array.bypass_private_route);
                for (int i = 0; i < list.length; i++) {
                    String[] netAndMask = list[i].split("/");
                    builder.addRoute(netAndMask[0], Integer.parseInt(netAndMask[1]));
                }
            }
        }

        if ((!config.isUseGo()) && config.isRemoteDns) {
            builder.addRoute(config.getDnsIp(), 32);
        }

        try {
            LogUtils.i("startVpn.builder.establish().. ");
            // establish returns null when the app is not prepared for VPN or its consent was
            // revoked; this is reported as ERROR, and startVpn then stops the runner.
            conn = builder.establish();
            LogUtils.i("startVpn.builder.establish(),conn:" + conn);
            if (conn == null) {
                LogUtils.i("error:builder.establish() get null?");
                changeProcess("error:builder.establish() get null?");
                changeState(Constants.State.ERROR);
            }
        } catch (Exception e) {
            LogUtils.e("error:builder.establish() get  " + e.getMessage());
            // A security failure while per-app filters are on reports NOT_SUPPORT_APP, turns the
            // filters off and builds again. Because isSupportApp is now false, a second failure
            // goes to the else branch, so there is at most one retry. AI_PROXY is also switched to
            // BYPASS_CHN, which the older route scheme treats the same way.
            if (supportApp && (e instanceof SecurityException
                    || (e.getMessage() != null
                    && e.getMessage().contains("android.permission.INTERACT_ACROSS_USERS")))) {
                changeState(Constants.State.NOT_SUPPORT_APP);
                config.isSupportApp = false;
                if (Constants.Route.AI_PROXY.equals(config.route)) {
                    config.route = Constants.Route.BYPASS_CHN;
                    LogUtils.i("switch route ai to bypass_chn");
                }
                buildVpn();
                LogUtils.i("buildVpn Again");
            } else {
                LogUtils.i("exception happen and stop");
                changeProcess("error: ShadowsocksVpnService vpn establish but fail: " + e.getMessage());
                changeState(Constants.State.ERROR, e.getMessage());
                showNotification(Constants.State.STOPPED);
                // Leaves conn null so startVpn sees the failure and returns -1.
                conn = null;
            }
        }
    }

    /**
     * Case-insensitive membership test; a null array counts as not containing the item.
     */
    private boolean isNotInArrays(String[] apps, String item) {
        if (apps != null) {
            for (String anApp : apps) {
                if (anApp.equalsIgnoreCase(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gated on this.config's logging flag but connects with the argument; startRunner passes the
     * same object. Any pending upload info is sent through updateTrafficRate before the new
     * connection.
     */
    private void processTraffic(SsConfig config) {
        if (this.config.isEnableLog()) {
            TrafficUploadInfo trafficUploadInfo = FobTraffic.get().getUploadInfo();
            if (trafficUploadInfo != null) {
                updateTrafficRate(trafficUploadInfo);
            }
            FobTraffic.get().connect(config);
        }
    }

    /**
     * Returns without posting when the main activity class, the context or config is missing, so
     * states reported before startRunner stores a config show nothing. STOPPED cancels the
     * notification instead of posting one, STOPPING reuses the connecting text, and other state
     * values post with no content text.
     */
    private synchronized void showNotification(int s) {
        Class c = FobSs.sMainCls;
        if (c == null || getContext() == null || config == null) {
            return;
        }
        Intent intent = new Intent(getContext(), c);
        intent.putExtra("notice", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationManager notifyManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notifyManager == null) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        final String channelId = "1";
        // Channels are required from Android O; creating the same channel id again on every call
        // is accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notifyManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(config.name).setOngoing(true).setOnlyAlertOnce(true);
        if (null != contentIntent) {
            builder.setContentIntent(contentIntent);
        }
        builder.setSmallIcon(R.drawable.ic_stat);

        if (s == Constants.State.CONNECTED) {
            builder.setContentText(getString(R.string.state_connected));
        }
        if (s == Constants.State.CONNECTING) {
            builder.setContentText(getString(R.string.state_connecting));
        }
        if (s == Constants.State.STOPPED) {
            builder.setContentText(getString(R.string.state_disconnected));
            notificationManager.cancel(SHADOWSOCKS_STATUS);
            return;
        }
        if (s == Constants.State.STOPPING) {
            builder.setContentText(getString(R.string.state_connecting));
        }
        if (s == Constants.State.INIT) {
            builder.setContentText(getString(R.string.state_noprocess));
        }

        // Adds a button that opens the Disconnect activity with the CLOSE action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent _intent = new Intent(this, Disconnect.class);
            _intent.setAction(Constants.Action.CLOSE);
            PendingIntent _pIntent = PendingIntent.getActivity(this, 0, _intent, 0);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    getString(R.string.cancel_connection), _pIntent);
        }

        Notification notification = builder.build();
        if (notification != null) {
            notificationManager.notify(SHADOWSOCKS_STATUS, notification);
        }
        LogUtils.i("showNotification state = " + s + " | notification = " + notification);
    }

    /**
     * Returns the tun file descriptor, or -1 after a failure. The proxy must start before
     * tun2socks is handed the descriptor, and when buildVpn leaves conn null this method stops the
     * runner itself.
     */
    private int startVpn() throws PackageManager.NameNotFoundException {
        LogUtils.i("startVpn... ");

        changeState(Constants.State.CONNECTING);
        showNotification(Constants.State.CONNECTING);

        buildVpn();

        if (conn == null) {
            LogUtils.i("ShadowsocksVpnService startVpn stopRunner");
            stopRunner(true);
            return -1;
        }

        int fd = conn.getFd();
        LogUtils.i("conn.getFd() " + fd);
        // A failed proxy start has reported its state; -1 makes handleConnection stop the runner.
        if (!SsOperator.get().start(this)) {
            return -1;
        }
        SsOperator.get().startTun2Sock(fd, this);
        return fd;
    }

    @Override
    public Context getContext() {
        return getBaseContext();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * A -1 from startVpn makes sendFd fail at once, so the result is ERROR and false. startRunner
     * then stops the runner, which may already have been stopped inside startVpn; stopRunner
     * tolerates that.
     */
    public boolean handleConnection() {
        try {
            final int fd = startVpn();
            LogUtils.i("startVpn return:" + fd);
            if (!sendFd(fd)) {
                changeState(Constants.State.ERROR);
                LogUtils.w("error:!sendFd(fd)..");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("startVpn handleConnection error: " + e);
            changeState(Constants.State.ERROR);
            return false;
        }
        LogUtils.i("handleConnection config = " + config);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i("onBind");
        String action = intent.getAction();
        // The system binds with SERVICE_INTERFACE and needs VpnService's own binder, while app
        // clients using Action.SERVICE get the binder field. Any other action gets null.
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if (Constants.Action.SERVICE.equals(action)) {
            LogUtils.i("getBinder");
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRevoke() {
        // Called when the user revokes VPN consent or another VPN takes over; the tunnel is gone,
        // so everything is stopped, including the service.
        LogUtils.i("onRevoke");
        stopRunner(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if permission to use VPN is granted
        if (VpnService.prepare(this) != null) {
            LogUtils.i("onStartCommand 1..");
            Intent mainIntent = new Intent(this, FobSs.sMainCls);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            // Permission is not granted stop the service
            LogUtils.i("ShadowsocksVpnService onStartCommand stopRunner");
            stopRunner(true);
            super.onStartCommand(intent, flags, startId);
            return START_NOT_STICKY;
        } else {
            LogUtils.i("onStartCommand 2..");
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Up to four attempts, sleeping 1, 2, 3 and then 4 seconds before each one, so it waits at
     * most 10 seconds in total. An fd of -1 returns false at once with no waiting.
     */
    boolean sendFd(int fd) {
        if (fd != -1) {
            LogUtils.i("sendFd:" + fd + "," + Constants.Path.BASE);
            for (int i = 1; i < 5; i++) {
                try {
                    Thread.sleep(i * 1000);
                } catch (InterruptedException e) {
                    LogUtils.w("InterruptedException => " + e);
                }

                // The send call returns -1 on failure, which moves on to the next, longer wait.
                if (System.sendfd(fd, Constants.Path.BASE + "/sock_path") != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void startRunner(SsConfig config) {
        LogUtils.i("startRunner ");
        LogUtils.i("SsConfig", config.toString());

        SsOperator.get().init(this, config);
        this.config = config;
        if (VpnService.prepare(this) != null) {
            LogUtils.i("startRunner..prepare!= null");
        } else {
            LogUtils.i("startRunner..prepare== null");
        }
        changeState(Constants.State.CONNECTING);
        showNotification(Constants.State.CONNECTING);

        if (this.config == null) {
            LogUtils.i("ShadowsocksVpnService startRunner config null");
            return;
        }

        // Kills any proxy left from an earlier start before the new one is launched.
        SsOperator.get().killProcess();
        // Changes the config object in place: with localPort 1080 and an offset of 3 the proxy
        // uses 1083. A config object passed in again on a later start gets the offset added once
        // more.
        this.config.localPort += alterPort;

        if (handleConnection()) {
            if (this.config.isSsProto()) {
                processTraffic(config);
            }
            vpnThread = new ShadowsocksVpnThread(this);
            vpnThread.start();
            changeState(Constants.State.CONNECTED);
            showNotification(Constants.State.CONNECTED);
            // FobLive runs only without the kill switch, on Android N or later, and while per-app
            // mode is still on; buildVpn may have turned it off during its retry. The last saved
            // info is pushed before checking starts.
            if (!config.isKillSwitch) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (this.config.isSupportApp) {
                        mFobLive = new FobLive(this, config);
                        VpnLiveInfo lastInfo = mFobLive.getLastLiveInfo();
                        if (lastInfo != null) {
                            updateLiveInfo(lastInfo);
                        }
                        mFobLive.startCheck();
                    }
                }
            }
        } else {
            // Reports STOPPED before the teardown; stopRunner reports STOPPING and then STOPPED
            // again when it finishes.
            changeState(Constants.State.STOPPED);
            showNotification(Constants.State.STOPPED);
            LogUtils.i("ShadowsocksVpnService startRunner stopRunner");
            stopRunner(true);
        }
    }

    @Override
    public void stopBackgroundService() {
        LogUtils.i("ShadowsocksVpnService stopBackgroundService");
        stopSelf();
    }

    @Override
    public void stopRunner(boolean stopService) {
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        if (vpnThread != null) {
            changeProcess("ShadowsocksVpnService stopRunner vpnThread stopThread");
            vpnThread.stopThread();
            vpnThread = null;
        }
        if (config != null && config.isEnableLog()) {
            FobTraffic.get().disconnect();
        }
        if (mFobLive != null) {
            mFobLive.stopCheck();
        }
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        changeState(Constants.State.STOPPING);
        showNotification(Constants.State.STOPPING);

        // The proxy is killed before the tun descriptor it was given is closed.
        SsOperator.get().killProcess();

        //Close the VPN connection
        if (conn != null) {
            try {
                // conn is cleared only after a successful close; after an IOException it keeps the
                // old descriptor.
                conn.close();
                conn = null;
            } catch (IOException e) {
                LogUtils.e("ParcelFileDescriptor error = > " + e);
            }
        }

        if (stopService) {
            stopSelf();
        }

        changeState(Constants.State.STOPPED);
        showNotification(Constants.State.STOPPED);
    }
}
