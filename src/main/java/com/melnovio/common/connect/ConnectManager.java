package com.melnovio.common.connect;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.g.ConnectorContract.Connector;
import com.melnovio.common.connect.g.ShadowsocksConnector;
import com.melnovio.common.connect.g.VpnConnector;
import com.melnovio.common.line.RegionManager;

/**
 * State of the current session: the server's ConnectInfo, the connector chosen for it, and whether
 * the VPN is up.
 */
public class ConnectManager {
    private static volatile ConnectManager instance;
    private volatile boolean connected;
    private volatile ConnectInfo connectInfo;
    private volatile Connector connector;

    private ConnectManager() {
    }

    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the session and picks its connector: GTS mode takes gtsConf, auto and SSW take ssConf and
     * fall back to gtsConf. gtsConf goes to ShadowVPNService, ssConf to the SS service.
     */
    public void setConnectInfo(ConnectInfo info) {
        this.connectInfo = info;
        BoostInfo ss = info.config == null ? null : info.config.ssConf;
        BoostInfo gts = info.config == null ? null : info.config.gtsConf;
        BoostInfo boost;
        if (RegionManager.getInstance().isGtsMode()) {
            boost = gts;
        } else {
            boost = ss != null ? ss : gts;
        }
        if (boost == null) {
            connector = null;
        } else {
            connector = boost == gts ? new VpnConnector() : new ShadowsocksConnector();
            connector.setConfig(boost);
        }
        LogUtils.i("setConnectInfo => " + info + " connector = " + connector);
    }

    public Connector getConnector() {
        return connector;
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public ConnectInfo getCurrentLine() {
        return connectInfo;
    }

    /**
     * Forgets the session. The connector is dropped but not unbound, so a connector that resets on
     * an error can still stop its service.
     */
    public void reset() {
        LogUtils.i("ConnectManager reset");
        connected = false;
        connectInfo = null;
        connector = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSupportBt() {
        ConnectInfo info = connectInfo;
        return info != null && info.supportBt;
    }

    public boolean isVpnMode() {
        return connector instanceof VpnConnector;
    }

    public boolean isSsw() {
        return Constants.Proto.SSW.equalsIgnoreCase(ssProto());
    }

    public boolean isTrojan() {
        return Constants.Proto.TROJAN.equalsIgnoreCase(ssProto());
    }

    private String ssProto() {
        ConnectInfo info = connectInfo;
        return info == null || info.config == null || info.config.ssConf == null ? null : info.config.ssConf.proto;
    }
}
