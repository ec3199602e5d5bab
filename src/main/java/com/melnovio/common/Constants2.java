/*
 * Shared constants: platform and terminal strings, mode numbers, mode types, product identifiers,
 * language codes and result strings. BaseApp reads VpnProduct and Language when it calls
 * ApiConfig.init.
 */
package com.melnovio.common;

public class Constants2 {

    public static final String PLATFORM_ANDROID = "Android";
    public static final String KEY_HAD_OFFER = "is_had_offer";
    public static final int MAX_ATTEMPTS = 10;
    public static final String TERMINAL_TV = "tv";
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    /**
     * String names for the three connection modes; they are separate from the numeric MODE_TWO and
     * MODE_THREE.
     */
    public static class ModeType {

        public static final String TYPE_NORMAL = "normal";
        public static final String TYPE_STREAMING = "streaming";
        public static final String TYPE_GAME = "game";
    }

    public static class ApiKeys {
        public static final String API_KEY = "YOUR_API_KEY";
        public static final String APP_ID ="YOUR_APP_ID";
    }

    /**
     * BaseApp always passes LANG_EN to ApiConfig.init; LANG_CN is not chosen anywhere in this
     * code.
     */
    public static class Language {
        public static final String LANG_EN = "en";
        public static final String LANG_CN = "cn";
    }

    /**
     * Product identifiers as strings. BaseApp picks between VPN_SVPN and VPN_SVPN_BETA based on
     * DebugFlags.isReleaseBuild.
     */
    public static class VpnProduct {
        public static final String VPN_TRANSOCKS = "transocks";
        public static final String VPN_TRANSOCKS_PRO = "transocks_pro";
        public static final String VPN_SVPN = "svpn";
        public static final String VPN_SVPN_BETA = "svpn-beta";
        public static final String VPN_COLORVPN = "colorvpn";
        public static final String VPN_LOONGVPN = "loongvpn";
        public static final String VPN_TRAVELVPN = "travelvpn";
        public static final String VPN_TRANSOCKS_MIX = "transocks_mix";
    }

    /**
     * String result codes, compared as plain strings.
     */
    public static class Result {
        public static final String RESULT_OK = "ok";
        public static final String RESULT_FAIL = "fail";

    }
}
