package com.dralarex.shadowsocks;

import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

interface IShadowsocksCallback {
    void onStatusChanged(int status);

    void onProcessChanged(String process);

    void onLastLiveInfo(in VpnLiveInfo lastLiveInfo);

    void onLastTimeTraffic(in TrafficUploadInfo lastTimeTraffic);
}
