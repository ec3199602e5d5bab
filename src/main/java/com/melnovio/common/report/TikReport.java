package com.melnovio.common.report;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.TimeUtils;
import com.melnovio.common.Constants2;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.api.ApiConfig;
import com.melnovio.common.user.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the report builders and posts a built report to the API. build() and report()/send() run
 * on one thread in one chain, so the builder handed over is kept per thread.
 */
public class TikReport {
  private static volatile TikReport instance;
  private final ConnectBuilder connectBuilder = new ConnectBuilder();
  private final Map<String, AdBuilder> adBuilders = new ConcurrentHashMap<>();
  private final ThreadLocal<ReportBuilder> current = new ThreadLocal<>();

  private TikReport() {
  }

  public static TikReport getInstance() {
    if (instance == null) {
      synchronized (TikReport.class) {
        if (instance == null) {
          instance = new TikReport();
        }
      }
    }
    return instance;
  }

  /**
   * The one builder of the current connection; its steps are added as the connection goes on.
   */
  public ConnectBuilder getConnectReport() {
    return connectBuilder;
  }

  public LiveInfoBuilder getLiveInfoReport() {
    return new LiveInfoBuilder().start();
  }

  public TrafficBuilder getTrafficReport() {
    return new TrafficBuilder().start();
  }

  public AdClickBuilder clickEvent() {
    return new AdClickBuilder();
  }

  /**
   * One builder per ad unit, so later load/show steps continue the attempt that start() began.
   */
  public AdBuilder withUnitId(String unitId) {
    return adBuilders.computeIfAbsent(unitId, id -> new AdBuilder());
  }

  public EventBuilder builder() {
    return new EventBuilder();
  }

  public TikReport setBuilder(ReportBuilder builder) {
    current.set(builder);
    return this;
  }

  public void putCommonParams(Map<String, String> map) {
    map.put("appId", FobApp.appId);
    map.put("channel", FobApp.appChannel);
    map.put("product", ApiConfig.product);
    map.put("lang", ApiConfig.lang);
    map.put("userId", String.valueOf(UserManager.getInstance().getUserId()));
    map.put("appVersion", DeviceInfoUtils.getVersionName());
    map.put("platform", Constants2.PLATFORM_ANDROID);
    map.put("time", String.valueOf(TimeUtils.currentTimeMillis()));
  }

  public void report() {
    ReportBuilder builder = current.get();
    current.remove();
    if (builder == null || builder.map.isEmpty()) {
      LogUtils.w("report but nothing built");
      return;
    }
    String store = builder.store;
    Map<String, String> params = new HashMap<>(builder.map);
    AdApi.getInstance().report(store, params).subscribe(
        response -> LogUtils.i("report " + store + " ok"),
        e -> LogUtils.w("report " + store + " error => " + e));
  }

  public void send() {
    report();
  }
}
