package com.zendalor.vpn;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.melnovio.common.BaseApp;
import com.melnovio.common.util.CommonUtils;
import com.tordevio.core.util.DeviceInfoUtils;

/**
 * The app's Application: supplies the app id and channel, and hands the main and boot screens to
 * the VPN module.
 */
public class VpnApp extends BaseApp {

    @Override
    protected String getAppId() {
        return CommonUtils.isSvpnPackage() ? Constants.shvpnAppId : Constants.normalAppId;
    }

    @Override
    protected String getChannel() {
        return DeviceInfoUtils.getChannel();
    }

    /**
     * Runs in every process before the SDK setup, so the VPN service's process also has its paths
     * and the screens its notification and permission request open.
     */
    @Override
    protected void registerActivityCallbacks() {
        FobSs.init(this, MainActivity.class, BootActivity.class);
    }
}
