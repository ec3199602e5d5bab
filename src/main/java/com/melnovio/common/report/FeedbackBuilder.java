/*
 * Builds a feedback report. start clears the map, sets the store and adds the common parameters,
 * setFeedback adds the text and email, and build passes the builder to TikReport.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;

public class FeedbackBuilder extends ReportBuilder {
  public TikReport build() {
    if (map.isEmpty() || !isStart) {
      if (!isStart) {
        map.clear();
        LogUtils.w("FeedbackBuilder Report is not started");
      }
    }
    return TikReport.getInstance().setBuilder(this);

  }

  public FeedbackBuilder setFeedback(String feedback, String email) {
    map.put("feedback", feedback);
    map.put("email", email);
    return this;
  }

  public FeedbackBuilder start() {
    map.clear();
    this.store = "client_feedback";
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    return this;
  }
}
