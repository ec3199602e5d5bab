/*
 * Holds the shared constants for the VPN layer and the app. These are integer state codes reported
 * through the service callbacks, preference keys, routing modes, protocol names, default network
 * values and the message prefixes that BaseService.changeProcess sorts on. The Path values start
 * as null and are filled in by FobSs.init, so anything that reads them must run after that call.
 */
package com.dralarex.shadowsocks;

public class Constants {

    /**
     * State codes passed to onStatusChanged and returned by getState. The fields are not final, so
     * they cannot serve as switch case labels.
     */
    public static class State {
        public static int INIT = 0;
        public static int CONNECTING = 1;
        public static int CONNECTED = 2;
        public static int STOPPING = 3;
        public static int STOPPED = 4;

        public static int ERROR = 5;
        public static int DEAD = 6;
        public static int NOT_SUPPORT_APP = 7;
        public static int SYSTEM_ERROR = 8;

        public static int SSW_TIME_OUT = 9;

        public static int CHANGE_TO_UDP = 10;
    }

    public static class AutoConnect {
        public static String AUTO_ON = "on";
        public static String AUTO_OFF = "off";

    }

    public static class Action {
        public static String SERVICE = "com.idotools.vpn.SERVICE";
        public static String CLOSE = "com.idotools.vpn.CLOSE";
    }

    /**
     * Protocol identifiers; SUPPORT_METHOD lists the accepted cipher names.
     */
    public static class Proto {
        public static final String SS = "SS";
        public static final String TROJAN = "TROJAN";

        public static final String SSW = "SSW";
        public static final String GTS = "GTS";
        public static final String AUTO = "auto";


        public static final String[] SUPPORT_METHOD = {

                "chacha20-ietf-poly1305", "aes-256-gcm", "aes-128-gcm"

        };
    }

    /**
     * Key strings; sitekey maps to the stored key "password", and localPort maps to "port".
     */
    public static class Key {
        public static String status = "status";
        public static String proxied = "Proxyed";
        public static String profileName = "profileName";
        public static String sitekey = "password";
        public static String encMethod = "encMethod";
        public static String proxy = "proxy";

        public static String route = "route";

        public static String remotePort = "remotePort";

        public static String localPort = "port";

        public static String proxyedApps = "proxyedApps";

        public static String isRoot = "isRoot";
        public static String isGFWList = "isGFWList";
        public static String isGlobalProxy = "isGlobalProxy";
        public static String isBypassApps = "isBypassApps";

        public static String isUdpDns = "isUdpDns";
        public static String isNAT = "isNAT";

        public static String isRunning = "isRunning";
        public static String isTrafficStat = "isTrafficStat";

        public static String profileId = "profileId";

    }

    /**
     * Set from the app's data directory and native library directory by FobSs.init; they stay null
     * until then.
     */
    public static class Path {
        public static String BASE = null;
        public static String EXE = null;
    }

    public enum Msg {
        CONNECT_FINISH,
        CONNECT_SUCCESS,
        CONNECT_FAIL,
        VPN_ERROR
    }

    public static class Executable {
        public static String IPTABLES = "iptables";
        public static String PDNSD = "pdnsd";
        public static String REDSOCKS = "redsocks";
        public static String SS_LOCAL = "ss-local";
        public static String SS_TUNNEL = "ss-tunnel";
        public static String TUN2SOCKS = "tun2socks";
    }

    public static class Default {
        public static String CHINA_ALI_DNS = "223.5.5.5";
        public static String CLOUDFLARE_DNS = "1.1.1.1";
        public static int CHINA_ALI_DNS_PORT = 53;
        public static int CLOUDFLARE_DNS_PORT = 53;

        /**
         * Default local port and the VPN interface MTU in bytes.
         */
        public static int LOCAL_PORT = 1080;
        public static int VPN_MTU = 1500;

        public static String PRIVATE_VLAN = "26.26.26.%s";
        public static String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
    }

    /**
     * Route mode strings that can be passed to the binder's changeModel.
     */
    public static class Route {
        public static String ALL = "all";
        public static String AI_PROXY = "ai";
        public static String BYPASS_LAN = "bypass-lan";
        public static String BYPASS_CHN = "bypass-china";
        public static String BYPASS_LAN_CHN = "bypass-lan-china";
    }

    public static class Route_PATH {
        public static String ALL = "all";
        public static String BYPASS = "bypass";
        public static String OLD = "old";
    }

    public static String shvpnORG = "shanhai";
    public static String shvpnAppId = "52";

    public static String normalORG = "transocks";
    public static String normalAppId = "35";

    public static String proORG = "transocks_pro";
    public static String proAppId = "38";


    public static String tvORG = "transocks_pro";
    public static String tvAppId = "140";


    public static String colorORG = "colorvpn";
    public static String colorAppId = "42";

    public static String svpnORG = "svpn";
    public static String svpnAppId = "55";


    public static String bksOfficial = "transocksv1.bks";
    public static String bksOfficialPwd = "YOUR_KEYSTORE_PASSWORD";

    public static String bksSH = "transocksv1.bks";
    public static String bksSHPwd = "YOUR_KEYSTORE_PASSWORD";

    public static String bksArrow = "arrow.bks";
    public static String bksArrowPwd = "YOUR_KEYSTORE_PASSWORD";


    public static String DEVICE_ANDROID = "Android";
    public static String DEVICE_TV = "tv";

    public static String LANG_CN = "cn";
    public static String LANG_EN = "en";

    public static final String PRFES_IS_SUPPORT_BYPASS_APP = "PRFES_IS_SUPPORT_BYPASS_APP";

    /**
     * Prefixes that changeProcess matches with startsWith. An "error:" message also sets ERROR,
     * "ssw-error:" only notifies the client, and "retry:" kills the process and then notifies.
     */
    public static final String ERROR_HEAD = "error:";

    public static final String SSW_EXP_HEAD = "ssw-error:";

    public static final String ERROR_RETRY = "retry:";

}
