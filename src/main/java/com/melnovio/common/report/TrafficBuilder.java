/*
 * Builds the "client_traffic" report from one TrafficUploadInfo. start() resets the map and fills
 * in the common fields, setTraffic() adds the five traffic values, and build() hands this builder
 * to TikReport for a report() on the same thread.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

/**
 * The traffic of the previous connection, reported once on the next connect.
 */
public class TrafficBuilder extends ReportBuilder {

  public TikReport build() {
    // If start() never ran, the map is emptied so that report() finds nothing built and posts
    // nothing.
    if (!isStart) {
      map.clear();
      LogUtils.w("TrafficBuilder is not started");
    }
    return TikReport.getInstance().setBuilder(this);
  }

  public TrafficBuilder setTraffic(TrafficUploadInfo traffic) {
    map.put("serverIp", traffic.serverIp);
    map.put("startTime", String.valueOf(traffic.startTime));
    map.put("duration", String.valueOf(traffic.duration));
    map.put("txBytes", String.valueOf(traffic.txBytes));
    map.put("rxBytes", String.valueOf(traffic.rxBytes));
    return this;
  }

  public TrafficBuilder start() {
    map.clear();
    this.store = "client_traffic";
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    return this;
  }
}
