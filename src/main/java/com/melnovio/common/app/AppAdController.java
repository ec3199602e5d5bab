/*
 * Holds app-wide settings behind one lazily built singleton. Each switch is read from prefs on
 * every call, with a default when nothing is saved, so a pref change shows on the next read. It
 * also keeps a foreground flag that the app sets, one remote config object with built-in defaults,
 * and the last IP reply.
 */
package com.melnovio.common.app;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ResourceUtils;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.R;

/**
 * App-wide switches kept in prefs (with their defaults), the remote config values the app reads, and
 * the last /ip answer.
 */
public class AppAdController {
    public static final String KEY_DIRECT_APPS = "KEY_DIRECT_APPS";
    private static final String KEY_UDP_DNS = "KEY_UDP_DNS";
    private static final String KEY_UDP_ENABLED = "KEY_UDP_ENABLED";
    private static final String KEY_KILL_SWITCH = "KEY_KILL_SWITCH";
    private static final String KEY_TROJAN_TEST_SERVER = "KEY_TROJAN_TEST_SERVER";
    private static final String KEY_DNS = "KEY_DNS";
    private static final String KEY_AD_OPEN = "KEY_AD_OPEN";

    /**
     * Built once by getInstance with double-checked locking, and volatile so another thread never
     * sees a half-built instance.
     */
    private static volatile AppAdController instance;
    /**
     * Stays false until setInBackground(true) is called, so the app counts as in the foreground
     * from the start.
     */
    private volatile boolean inBackground;
    private final AppConfig config = new AppConfig();
    /**
     * Starts as an empty IpInfo, so before the first setAppInfo, getAppInfo returns an object
     * whose ip is null rather than null itself.
     */
    private volatile IpInfo appInfo = new IpInfo();

    private AppAdController() {
    }

    public static AppAdController getInstance() {
        if (instance == null) {
            synchronized (AppAdController.class) {
                if (instance == null) {
                    instance = new AppAdController();
                }
            }
        }
        return instance;
    }

    /**
     * Remote switches; one object answers getAppConfig, getConfig and getAdConfig.
     */
    public static class AppConfig {
        public boolean is_enable_aliyun_log = false;
        /**
         * Read from resources when the AppConfig is created, which happens when the singleton is
         * first built.
         */
        public String connect_check_url = ResourceUtils.getString(R.string.connect_check_url);
        public int ad_max_click = 3;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isForeground() {
        return !inBackground;
    }

    /**
     * Comma-separated packages that bypass the VPN; "" when none.
     */
    public String getDirectApps() {
        return PrefsUtils.get(KEY_DIRECT_APPS, "");
    }

    public boolean isUdpDns() {
        return PrefsUtils.get(KEY_UDP_DNS, false);
    }

    public boolean isUdpEnabled() {
        // UDP defaults to on, while UDP DNS, the kill switch and the test server all default to
        // off.
        return PrefsUtils.get(KEY_UDP_ENABLED, true);
    }

    public boolean isKillSwitchOn() {
        return PrefsUtils.get(KEY_KILL_SWITCH, false);
    }

    public boolean useTrojanTestServer() {
        return PrefsUtils.get(KEY_TROJAN_TEST_SERVER, false);
    }

    /**
     * The local SOCKS port of the SS service.
     */
    public int getProxyPort() {
        return Constants.Default.LOCAL_PORT;
    }

    public String getDns() {
        // Falls back to a fixed public resolver when no DNS has been saved.
        return PrefsUtils.get(KEY_DNS, "8.8.8.8");
    }

    public boolean isAdOpen() {
        return PrefsUtils.get(KEY_AD_OPEN, true);
    }

    public AppConfig getAppConfig() {
        return config;
    }

    public AppConfig getConfig() {
        return config;
    }

    public AppConfig getAdConfig() {
        return config;
    }

    public IpInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(IpInfo appInfo) {
        this.appInfo = appInfo;
    }
}
