/*
 * Tracks the health checks of one VPN connection and saves a running summary to preferences so it
 * can be uploaded later. initLiveCheck must run first to create the record, since the other
 * updaters only log a warning without it. checkResult and killSwitchExit change the record and
 * save it after each change, and disConnect saves it one last time before dropping it. Only one
 * summary is stored, and each save overwrites the last. getLiveInfoToUpload hands the summary out
 * once by clearing it after a successful parse.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.TimeUtils;
import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

public class LiveCollect {

    private static volatile LiveCollect singleton = null;
    private LiveCollect() {}
    /**
     * Double-checked locking, where the volatile field stops other threads from seeing a partly
     * built instance.
     */
    public static LiveCollect get() {
        if (singleton == null) {
            synchronized (LiveCollect.class) {
                if (singleton == null) {
                    singleton = new LiveCollect();
                }
            }
        }
        return singleton;
    }

    private VpnLiveInfo mLiveInfo;

    private long mStartTime; // 开始检测的时间（毫秒）

    /**
     * Replaces any earlier record, so the counts restart with each connection.
     */
    public void initLiveCheck(SsConfig config) {
        mLiveInfo = new VpnLiveInfo();
        mLiveInfo.serverIp = config.host;
        mLiveInfo.connectMode = config.isUseGo() ? "ssw" : "ss-all";
        mStartTime = TimeUtils.now();
    }

    public void checkResult(LiveResult checkResult) {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        mLiveInfo.checkTimes++;
        if (checkResult.mIsSuccess) {
            mLiveInfo.successTimes++;
        }
        mLiveInfo.lastTimeSuccess = checkResult.mIsSuccess;
        saveLiveInfo();
    }

    public void disConnect() {
        saveLiveInfo();
        mLiveInfo = null;
    }

    private void saveLiveInfo() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        mLiveInfo.logTime = TimeUtils.now() / 1000; // 当前时间
        // For example, a start of 10,000 ms and a current time of 75,500 ms give 65.
        mLiveInfo.duration = (TimeUtils.now() - mStartTime) / 1000; // 毫秒转为秒
        LogUtils.i("collect Result => " + mLiveInfo);
        PrefsUtils.put(VPN_LIVE_KEY, JsonUtils.toJson(mLiveInfo));
    }

    public VpnLiveInfo getLiveInfoToUpload() {
        String info = PrefsUtils.get(VPN_LIVE_KEY, "");
        VpnLiveInfo liveInfo = JsonUtils.fromJson(info, VpnLiveInfo.class);
        if (liveInfo != null) {
            // Clears the entry only when parsing produced an object, so an entry that fails to
            // parse stays stored.
            PrefsUtils.put(VPN_LIVE_KEY, "");
        }
        return liveInfo;
    }

    public void killSwitchExit() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        mLiveInfo.killSwitchExit = true;
        saveLiveInfo();
    }

    private static final String VPN_LIVE_KEY = "vpn_live_key";
}
