/*
 * Runs the Shadowsocks-based tunnel in ShadowsocksVpnService through its IShadowsocksService
 * binder interface. bindService obtains the binder in serviceConnection, which also registers a
 * StatusCallback. connect then needs that binder, a config from setConfig and a current activity,
 * and it retries the bind before giving up. It builds an SsConfig from the BoostInfo plus app-wide
 * settings, picks SSW or Trojan options from ConnectManager, and starts the tunnel. Status and
 * progress reports arrive on binder threads in StatusCallback and are posted to the main thread as
 * EventBus events and reports.
 */
package com.melnovio.common.connect.g;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ThreadUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.common.R;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.ProxyAppInfo;
import com.melnovio.common.connect.g.ConnectEvents.ConnectErrorEvent;
import com.melnovio.common.connect.g.ConnectEvents.ConnectedEvent;
import com.melnovio.common.connect.g.ConnectEvents.DisconnectedEvent;
import com.melnovio.common.connect.g.ConnectEvents.ProcessEvent;
import com.melnovio.common.connect.g.ConnectEvents.VpnProcessEvent;
import com.melnovio.common.connect.g.ConnectorContract.Connector;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;

public class ShadowsocksConnector implements Connector {
    /**
     * Set only by onServiceConnected and cleared by unbindService and onServiceDisconnected;
     * connect treats null as not ready.
     */
    private IShadowsocksService ssService = null;
    private BoostInfo config;
    /**
     * Replaced on each service connection and cleared when the service disconnects.
     */
    private StatusCallback callback = null;
    /**
     * Counts consecutive not-ready connect attempts; it is reset to 0 once connect gets past the
     * readiness check.
     */
    private int retryCount = 0;

    private boolean isRetryExceeded() {
        // Becomes true on the fourth not-ready attempt: calls that see a count of 0, 1 and 2 each
        // rebind and retry, and the call that sees 3 posts the error.
        return retryCount > 2;
    }

    @Override
    public void connect() {
        BaseTikActivity context = VpnConnector2.getInstance().getCurrentActivity();
        // On a not-ready call the method always returns early, either after scheduling itself
        // again following a rebind, or after reporting failure and resetting ConnectManager.
        if(isNotReady(context)) {
            if (isRetryExceeded()) {
                EventBus.getDefault().post(new ConnectErrorEvent("checkBeforeConnect but not success , ss = " + ssService + " | config = " + config + " | context = " + context));
                ConnectManager.getInstance().reset();
            } else {
                retryCount++;
                bindService();
                // With no current activity there is no handler to post on, so the count rises but
                // this path does not run connect again.
                if (context != null) {
                    LogUtils.w("retry bind Service");
                    // Waits 1000 ms so the asynchronous bind can reach onServiceConnected before
                    // the next readiness check.
                    context.getHandler().postDelayed(this::connect, 1000);
                }
            }
            return;
        }
        retryCount = 0;

        // Starting the service as well as binding it keeps it alive after the activity unbinds.
        context.startService(new Intent(context, ShadowsocksVpnService.class));
        String directs = AppAdController.getInstance().getDirectApps();
        LogUtils.i("directs = " + directs);
        try {
            // A fresh ProxyAppInfo has proxyApps and bypass both false, so these two config fields
            // are always false here.
            ProxyAppInfo info = new ProxyAppInfo();
            SsConfig ssConfig = new SsConfig(FobApp.appId, config.server,
                    config.password,
                    config.method,
                    config.port);
            ssConfig.bypass = info.bypass;
            ssConfig.proxyApps = info.proxyApps;
            // Direct apps are passed only when the list is non-empty and the current line does not
            // support BT; otherwise directApps is not touched.
            if (!TextUtils.isEmpty(directs)) {
                if (!ConnectManager.getInstance().isSupportBt()) {
                    LogUtils.i("线路不支持bt。。。");
                    ssConfig.directApps = directs;
                }
            }
            ssConfig.route = Constants.Route.ALL;
            // Logging and UDP DNS follow the app config, but the SSW and Trojan branches below
            // force udpdns to true.
            ssConfig.isEnableLog = AppAdController.getInstance().getAppConfig().is_enable_aliyun_log;
            ssConfig.isKillSwitch = false;
            ssConfig.udpdns = AppAdController.getInstance().isUdpDns();
            // For SSW the host falls back to the server address when config.host is empty; the
            // branch also sets isUseGo and an sswTimeout of 10.
            if (ConnectManager.getInstance().isSsw()) {
                ssConfig.proto = "SSW";
                ssConfig.host = TextUtils.isEmpty(config.host) ? config.server : config.host;
                ssConfig.isEnableMpx = config.enableMpx;
                ssConfig.username = config.username;
                ssConfig.url = config.url;
                ssConfig.sswTimeout = 10;
                ssConfig.isUseGo = true;
                ssConfig.udpdns = true;
            }

            // This check runs after the SSW one, so when both flags are on the Trojan settings
            // win, including proto and isUseGo false.
            if (ConnectManager.getInstance().isTrojan()) {
                ssConfig.proto = "TROJAN";
                ssConfig.udpdns = true;
                ssConfig.isUseGo = false;
                ssConfig.trojanJson = config.trojanJson;
                // When the test-server switch is on, host, remote port and password are replaced
                // with fixed values instead of the line's own.
                if (AppAdController.getInstance().useTrojanTestServer()) {
                    ssConfig.host = "203.0.113.10";
                    ssConfig.remotePort = 443;
                    ssConfig.password = "TROJAN_PASSWORD_PLACEHOLDER";
                }

            }


            LogUtils.i("start..ss config = " + ssConfig.toString());
            // Crosses the binder into the service; a failure here arrives as RemoteException.
            ssService.start(ssConfig);
            // Success is reported as soon as the start call returns, before the service reports
            // CONNECTED through StatusCallback.
            TikReport.getInstance().getConnectReport().connectSuccess();
        } catch (RemoteException e) {
            LogUtils.e("realStartService exception " + e);
            // On this path ConnectManager is not reset, unlike the not-ready path.
            EventBus.getDefault().post(new ConnectErrorEvent("RemoteException e = " + e));
        }

    }

    @Override
    public boolean disconnect() {
        try {
            if (ssService != null) {
                // Stops only from CONNECTED or one of the error states; while CONNECTING or
                // already STOPPED the method returns false and posts nothing.
                int state = ssService.getState();
                if (state == Constants.State.CONNECTED || state == Constants.State.ERROR || state == Constants.State.DEAD || state == Constants.State.SYSTEM_ERROR || state == Constants.State.SSW_TIME_OUT) {
                    LogUtils.i("stopSS");
                    ssService.stop();
                    // Posted right after stop; StatusCallback may post another DisconnectedEvent
                    // when the service later reports STOPPED.
                    EventBus.getDefault().post(new DisconnectedEvent());
                    return true;
                }
            }
        } catch (RemoteException e) {
            // A binder failure is logged and the method falls through to return false.
            LogUtils.e("stopSS() e = > " + e);
        }
        return false;
    }

    @Override
    public void bindService() {
        Activity context = VpnConnector2.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShadowsocksVpnService.class);
        // The bind intent carries the SERVICE action; BIND_AUTO_CREATE creates the service if
        // needed, and the binder arrives later in serviceConnection.
        intent.setAction(Constants.Action.SERVICE);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService() {
        LogUtils.i("unbindService...");
        Activity context = VpnConnector2.getInstance().getCurrentActivity();
        if (context == null) {
            LogUtils.w("unbindService but context is null");
            return;
        }
        if (ssService != null) {
            // The service broadcasts to every registered callback, so a rebind would report twice.
            try {
                ssService.unregisterCallback();
            } catch (RemoteException e) {
                LogUtils.e("unregisterCallback e = > " + e);
            }
            context.unbindService(serviceConnection);
            // Cleared so the next connect finds the connector not ready and rebinds.
            ssService = null;

        }
    }

    @Override
    public void setConfig(BoostInfo config) {
        this.config = config;
    }

    @Override
    public BoostInfo getConfig() {
        return this.config;
    }


    private boolean isNotReady(Context context) {
        // All three are required: a binder from onServiceConnected, a config from setConfig and a
        // current activity.
        if (ssService == null || config == null || context == null) {
            LogUtils.w("checkBeforeConnect but not success , ss = "
                    + ssService + " | config = " + config + " | context = " + context);
            return true;
        }
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            LogUtils.i("onServiceConnected");
            // asInterface wraps the raw binder in the AIDL proxy, or returns the local object when
            // the service is in the same process.
            ssService = IShadowsocksService.Stub.asInterface(localBinder);
            callback = new StatusCallback();
            // A RemoteException anywhere in this block is swallowed, leaving ssService set even if
            // registration did not happen.
            try {
                // The state is read before registering, and a CONNECTED service marks
                // ConnectManager connected at once.
                int code = ssService.getState();
                if (code == Constants.State.CONNECTED) {
                    ConnectManager.getInstance().setConnected(true);
                }
                ssService.registerCallback(callback);
                // Replays the state read above through the new callback, so listeners get the
                // matching events even when the tunnel was already running before this bind.
                callback.onStatusChanged(code);
            } catch (RemoteException ignore) {
            }
        }

        // This is called when the connection with the
        // service has been unexpectedly disconnected -- that
        // is, its process crashed.
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.i("onServiceDisconnected");
            if (ssService != null) {
                try {
                    // Unregistering can itself fail on the dead binder; that failure is only
                    // printed.
                    ssService.unregisterCallback();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Listeners hear of the loss, and because ssService is then nulled, the next connect
            // rebinds.
            EventBus.getDefault().post(new DisconnectedEvent());
            ssService = null;
            callback = null;
        }
    };

    /**
     * Receives service callbacks on binder threads; reports, EventBus posts and ConnectManager
     * updates are all handed to the main thread.
     */
    private class StatusCallback extends IShadowsocksCallback.Stub {

        @Override
        public void onLastLiveInfo(VpnLiveInfo lastLiveInfo) throws RemoteException {
            LogUtils.i("onLastLiveInfo => " + lastLiveInfo);
            // The live-info report is sent 2000 ms later on the main thread, using the captured
            // lastLiveInfo.
            ThreadUtils.MainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TikReport.getInstance().getLiveInfoReport().setLiveInfo(lastLiveInfo).build().send();
                }
            }, 2000);

        }

        @Override
        public void onLastTimeTraffic(TrafficUploadInfo lastTimeTraffic) throws RemoteException {
            LogUtils.i("onLastTimeTraffic => " + lastTimeTraffic);
            // The traffic report is sent 3000 ms later, one second after the live-info report when
            // both arrive together.
            ThreadUtils.MainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TikReport.getInstance().getTrafficReport().setTraffic(lastTimeTraffic).build().send();
                }
            }, 3000);
        }

        @Override
        public void onProcessChanged(String process) throws RemoteException {
            LogUtils.i("onProcessChanged ==> " + process);
            // Only messages prefixed "error:" or "ssw-error:" are reported; "ssw-error:" does not
            // start with "error:", so the branches never overlap, and other messages are only
            // logged.
            if (process.startsWith("error:")) {
                ThreadUtils.MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        TikReport.getInstance().getConnectReport().connectError().error(process).build().send();

                    }
                });

            } else if (process.startsWith("ssw-error:")) {
                //SSW
                ThreadUtils.MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        TikReport.getInstance().getConnectReport().sswBuildError(process);

                    }
                });
            }
        }

        /**
         * Also called directly from onServiceConnected to replay the state read at bind time.
         */
        public void onStatusChanged(final int status) throws RemoteException {

            ThreadUtils.MainThread.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("onStatusChanged.State : " + status);
                    // Every status is published as a VpnProcessEvent before the more specific
                    // events below.
                    EventBus.getDefault().post(new VpnProcessEvent(status));
                    if (status == Constants.State.CONNECTED) {
                        LogUtils.i("Connected...");
                        ConnectManager.getInstance().setConnected(true);
                        EventBus.getDefault().post(new ConnectedEvent());
                    }
                    if (status == Constants.State.STOPPED) {
                        EventBus.getDefault().post(new DisconnectedEvent());
                    }
                    if (status == Constants.State.CONNECTING) {
                        EventBus.getDefault().post(new ProcessEvent(ResourceUtils.getString(R.string.traning)));
                    }
                    // Error states reset ConnectManager first; disconnect() then queries the
                    // service state again and stops it if it still reports one of these states.
                    if (status == Constants.State.ERROR || status == Constants.State.DEAD
                            || status == Constants.State.SYSTEM_ERROR || status == Constants.State.SSW_TIME_OUT) {
                        LogUtils.w("vpn error : " + status);
                        ConnectManager.getInstance().reset();
                        disconnect();
                    }
                }
            });
        }
    }

}
