/*
 * Reports the live-check record of the previous connection to its own store. start resets the
 * fields and adds the common params, setLiveInfo copies the record in as strings, and build hands
 * the builder to TikReport.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * The live checks of the previous connection, reported once on the next connect.
 */
public class LiveInfoBuilder extends ReportBuilder {

  public TikReport build() {
    if (!isStart) {
      map.clear();
      LogUtils.w("LiveInfoBuilder is not started");
    }
    return TikReport.getInstance().setBuilder(this);
  }

  public LiveInfoBuilder setLiveInfo(VpnLiveInfo liveInfo) {
    // Call this after start, because start clears the map.
    map.put("serverIp", liveInfo.serverIp);
    map.put("connectMode", liveInfo.connectMode);
    map.put("checkTimes", String.valueOf(liveInfo.checkTimes));
    map.put("successTimes", String.valueOf(liveInfo.successTimes));
    // Booleans are sent as 1 or 0 and numbers as decimal text, since the map holds only strings.
    map.put("lastTimeSuccess", String.valueOf(liveInfo.lastTimeSuccess ? 1 : 0));
    map.put("logTime", String.valueOf(liveInfo.logTime));
    map.put("duration", String.valueOf(liveInfo.duration));
    map.put("killSwitchExit", String.valueOf(liveInfo.killSwitchExit ? 1 : 0));
    return this;
  }

  public LiveInfoBuilder start() {
    map.clear();
    this.store = "client_live_info";
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    return this;
  }
}
