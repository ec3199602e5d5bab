/*
 * Builds the one-off client event report for a package upload. startUploadPackage resets the
 * fields and adds the common params before the event name.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;

/**
 * A single client event, e.g. the package upload after a connect.
 */
public class EventBuilder extends ReportBuilder {

  public TikReport build() {
    // An unstarted builder has its fields dropped, so TikReport receives it with an empty map.
    if (!isStart) {
      map.clear();
      LogUtils.w("EventBuilder is not started");
    }
    return TikReport.getInstance().setBuilder(this);
  }

  public EventBuilder startUploadPackage() {
    map.clear();
    this.store = "client_event";
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    map.put("event", "start_upload_package");
    return this;
  }
}
