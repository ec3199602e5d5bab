/*
 * Runs the ShadowVPN tunnel through ShadowVPNService, whose binder is cast to its LocalBinder, so
 * the service must run in the app's own process. connect passes the BoostInfo fields as intent
 * extras, then starts and binds the service. serviceConnection keeps the service reference and
 * attaches vpnListener, which turns each status into ConnectManager updates and EventBus events on
 * the main thread. connect retries the bind a limited number of times while its preconditions are
 * missing.
 */
package com.melnovio.common.connect.g;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ThreadUtils;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.R;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.g.ConnectEvents.ConnectErrorEvent;
import com.melnovio.common.connect.g.ConnectEvents.ConnectedEvent;
import com.melnovio.common.connect.g.ConnectEvents.DisconnectedEvent;
import com.melnovio.common.connect.g.ConnectEvents.ProcessEvent;
import com.melnovio.common.connect.g.ConnectEvents.VpnProcessEvent;
import com.melnovio.common.connect.g.ConnectorContract.Connector;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.available.NetworkBinder;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;
import org.shadowvpn.shadowvpn.service.ShadowVPNService;

public class VpnConnector implements Connector {
    private BoostInfo config;

    /**
     * Set from the LocalBinder in onServiceConnected and cleared on unbind or service loss;
     * disconnect does nothing while it is null.
     */
    private ShadowVPNService vpnService;

    private boolean isRetryExceeded() {
        // Same limit as in ShadowsocksConnector: three rebind retries, then the not-ready call
        // that sees a count of 3 posts ConnectErrorEvent.
        return retryCount > 2;
    }

    @Override
    public void connect() {
        // Region tests are stopped first, even when the connector then turns out not to be ready.
        RegionManager.getInstance().stopTests();
        LogUtils.i("gts  startService...");
        BaseTikActivity context = VpnConnector2.getInstance().getCurrentActivity();
        // serviceConnection is assigned at construction and never reassigned, so not ready here
        // means the config or the current activity is missing.
        if (isNotReady(context)) {
            if (isRetryExceeded()) {
                EventBus.getDefault().post(new ConnectErrorEvent("checkBeforeConnect but not success , ss = " + serviceConnection + " | config = " + config + " | context = " + context));
                ConnectManager.getInstance().reset();
            } else {
                retryCount++;
                bindService();
                if (context != null) {
                    LogUtils.w("retry bind Service");
                    // Runs connect again after 1000 ms on the activity's handler; without an
                    // activity the count rises but no retry is scheduled.
                    context.getHandler().postDelayed(this::connect, 1000);
                }
            }
            return;
        }
        retryCount = 0;
        LogUtils.i("config " + config);
        Intent intent = new Intent(context, ShadowVPNService.class);
        intent.putExtra("extra_vpn_title", FobApp.appId);
        intent.putExtra("extra_vpn_server_ip", config.server);
        intent.putExtra("extra_vpn_port", config.port);
        intent.putExtra("extra_vpn_password",
                config.password);
        intent.putExtra("extra_vpn_user_token",
                config.token);
        intent.putExtra("extra_vpn_header_key",
                config.header_key);
        intent.putExtra("extra_vpn_local_ip",
                config.net);
        intent.putExtra("extra_vpn_maximum_transmission_units",
                config.mtu);
        // The encrypt value goes under the concurrency key, just as mtu goes under the
        // maximum-transmission-units key.
        intent.putExtra("extra_vpn_concurrency",
                config.encrypt);
        // China-route bypass and China DNS are always switched off for this tunnel.
        intent.putExtra("extra_vpn_bypass_china_routes", false);
        intent.putExtra("extra_is_china_dns", false);
        String directs = AppAdController.getInstance().getDirectApps();
        // Direct apps are attached only when the list is non-empty and the line does not support
        // BT.
        if (!TextUtils.isEmpty(directs)) {
            if (!ConnectManager.getInstance().isSupportBt()) {
                LogUtils.i("线路不支持bt。。。");
                intent.putExtra("extra_direct_apps", directs);
            }
        }
        intent.putExtra("extra_is_support_apps", true);
        context.startService(intent);
        // Binding with the same intent after starting it delivers the LocalBinder to
        // serviceConnection, which attaches vpnListener; because the service was started, it stays
        // up after unbinding.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Reported once the start and bind requests are issued, before any CONNECTED status
        // arrives.
        TikReport.getInstance().getConnectReport().connectSuccess();
    }

    @Override
    public boolean disconnect() {
        boolean disconnected = false;
        if (vpnService != null) {
            LogUtils.e("isShadowVPNRunning  " + vpnService.isRunning());
            // Stops only a running service; with no service reference, or a service that is not
            // running, it returns false and posts nothing.
            if (vpnService.isRunning()) {
                vpnService.stop();
                disconnected = true;
            }
        } else {
            LogUtils.e("mShadowVPNService null ");
        }

        if (disconnected) {
            LogUtils.i("disconnect gts with callback");
            // ConnectManager is reset 300 ms later on the main thread, while DisconnectedEvent is
            // posted at once.
            ThreadUtils.MainThread.postDelayed(() -> ConnectManager.getInstance().reset(), 300);
            EventBus.getDefault().post(new DisconnectedEvent());
        }
        return disconnected;
    }

    @Override
    public void bindService() {
        LogUtils.d("gts bindService...");
        Activity context = VpnConnector2.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShadowVPNService.class);
        // This intent has no extras; BIND_AUTO_CREATE can create the service for binding, but only
        // the intent from connect carries a configuration.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService() {
        LogUtils.i("gts  unbindService...");
        Activity context = VpnConnector2.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        // Unbinds only while a service reference is held, then clears it so the next connect
        // rebinds; the listener set on the service is not removed here.
        if (vpnService != null) {
            context.unbindService(serviceConnection);
            vpnService = null;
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
        if (serviceConnection == null || config == null || context == null) {
            LogUtils.w("checkBeforeConnect but not success , mGTSConnection = "
                    + serviceConnection + " | config = " + config + " | context = " + context);
            return true;
        }
        return false;
    }

    private int retryCount = 0;

    /**
     * Service-side status listener; each status call moves to the main thread before updating
     * ConnectManager and EventBus.
     */
    private ShadowVPNService.StateListener vpnListener = new ShadowVPNService.StateListener() {

        @Override
        public void onProcessChanged(String process) {
            LogUtils.i(process);
        }

        @Override
        public void onStatusChanged(int status) {
            ThreadUtils.MainThread.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new VpnProcessEvent(status));
                    // Any status other than CONNECTED, including CONNECTING, clears the connected
                    // flag.
                    if (status == Constants.State.CONNECTED) {
                        ConnectManager.getInstance().setConnected(true);
                        LogUtils.i("gts connect vpn success");
                        EventBus.getDefault().post(new ConnectedEvent());
                    } else {
                        ConnectManager.getInstance().setConnected(false);
                    }
                    // STOPPED and STOPPING both post DisconnectedEvent, and STOPPED also clears
                    // the network binding, so one shutdown can announce the disconnect more than
                    // once.
                    if (status == Constants.State.STOPPED) {
                        EventBus.getDefault().post(new DisconnectedEvent());
                        NetworkBinder.getInstance().clearBindNetwork();
                    }
                    if (status == Constants.State.STOPPING) {
                        EventBus.getDefault().post(new DisconnectedEvent());
                    }
                    if (status == Constants.State.CONNECTING) {
                        EventBus.getDefault().post(new ProcessEvent(ResourceUtils.getString(R.string.traning)));
                    }
                    // Only ERROR and DEAD are treated as failures here; disconnect() then stops
                    // the service only if it still reports running.
                    if (status == Constants.State.ERROR || status == Constants.State.DEAD) {
                        LogUtils.i("Constants.State.ERROR");
                        ConnectManager.getInstance().reset();
                        disconnect();
                    }
                }
            });
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The cast holds only for a service in this process, where the binder passed in is the
            // service's own LocalBinder object.
            ShadowVPNService.LocalBinder binder = (ShadowVPNService.LocalBinder) localBinder;
            LogUtils.i("gts onServiceConnected");
            vpnService = binder.getService();
            if (vpnService == null) {
                LogUtils.e(" onServiceConnected mShadowVPNService null");
                return;
            }

            // A service that is already running marks ConnectManager connected at bind time; the
            // current status is not replayed to listeners.
            if (vpnService.isRunning()) {
                ConnectManager.getInstance().setConnected(true);
            }
            // Attached after the running check, and again on every new service connection.
            vpnService.setStateListener(vpnListener);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared before the event is posted, so handlers already see the connector as
            // unbound.
            vpnService = null;
            LogUtils.i("gts onDisConnected2");
            EventBus.getDefault().post(new DisconnectedEvent());
        }
    };
}
