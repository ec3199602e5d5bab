/*
 * Collects one ad-lifecycle report into the inherited map. start resets the state. loadStart,
 * loadSuccess, show, showSuccess and the code/error fail each store the milliseconds since the
 * previous recorded event and append their key to an action path. build derives the load and show
 * status flags, adds foreground state, top activity, the result count and, when connected, the
 * selected region, then hands the builder to the TikReport singleton.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.TimeUtils;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.RegionManager;

import java.util.List;

public class AdBuilder extends ReportBuilder {
  /**
   * 时间戳
   */
  private long lastTime = 0;
  /**
   * Counts load outcomes from loadSuccess and the code/error fail. start does not reset it, so it
   * keeps growing across reports built with the same instance.
   */
  private int loadResultNum;
  /**
   * Holds an action path such as start->load->loadSuccess; each start replaces it with a fresh
   * buffer.
   */
  private StringBuffer stringBuffer = new StringBuffer();

  public TikReport build() {
    // If isStart is false, whatever was collected is discarded. If the builder was started but the
    // map is empty, it returns without adding derived fields.
    if (map.isEmpty() || !isStart) {
      if (!isStart) {
        map.clear();
        LogUtils.w("AdBuilder is not started");
      }
      return TikReport.getInstance().setBuilder(this);
    }
    if (stringBuffer != null && !TextUtils.isEmpty(stringBuffer.toString())) {
      map.put("actionPath", stringBuffer.toString());
    }
    // loadStatus is 1 once loadSuccess was recorded, 0 if only load was, and absent if neither
    // was; showStatus below follows the same rule.
    if (map.containsKey("loadSuccess")) {
      map.put("loadStatus", String.valueOf(1));
    } else if (map.containsKey("load")) {
      map.put("loadStatus", String.valueOf(0));
    }
    if (map.containsKey("showSuccess")) {
      map.put("showStatus", String.valueOf(1));
    } else if (map.containsKey("show")) {
      map.put("showStatus", String.valueOf(0));
    }
    if (AppAdController.getInstance().isForeground()) {
      map.put("foreground", String.valueOf(1));
      Context context = ActivityStack.getInstance().getContext();
      if (context != null) {
        map.put("topActivity", context.getClass().getSimpleName());
      } else {
        map.put("topActivity", "empty");
      }
    } else {
      map.put("foreground", String.valueOf(0));
      map.put("topActivity", "empty");
    }
    map.put("loadResultNum", String.valueOf(loadResultNum));
    if (ConnectManager.getInstance().isConnected()) {
      connectInfo(true, RegionManager.getInstance().getSelectedName());
    }
    return TikReport.getInstance().setBuilder(this);
  }

  private String calculateTime() {
    return String.valueOf(TimeUtils.currentTimeMillis() - lastTime);
  }

  public AdBuilder connectInfo(boolean isConnect, String selectRegion) {
    map.put("isConnect", String.valueOf(isConnect ? 1 : 0));
    map.put("selectRegion", selectRegion);
    return this;
  }

  public AdBuilder fail(int code, String error) {
    // The elapsed time is read before setMap resets the clock. The list-based fail overload
    // touches neither the counter nor the path.
    long time = TimeUtils.currentTimeMillis() - lastTime;
    loadResultNum++;
    setMap("fail", String.valueOf(time));
    map.put("code", String.valueOf(code));
    map.put("error", error);
    return this;
  }

  private void initSystem() {
    map.put("language", DeviceInfoUtils.getLanguage());
    map.put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
  }

  public AdBuilder loadStart(AdsInfo.AdListBean.AdSourceBean adSourceBean, String place) {
    setMap("load", calculateTime());
    setAdInfo(adSourceBean, place);
    return this;
  }

  public AdBuilder loadSuccess() {
    long time = TimeUtils.currentTimeMillis() - lastTime;
    loadResultNum++;
    setMap("loadSuccess", String.valueOf(time));
    return this;
  }

  public AdBuilder mediaAdapter(String adapter) {
    map.put("adapter", adapter);
    return this;
  }

  /**
   * Overwrites the ad source keys, so a show after loadStart leaves only the shown source in the
   * report.
   */
  private void setAdInfo(AdsInfo.AdListBean.AdSourceBean adSourceBean, String place) {
    map.put("place", place);
    map.put("unit_id", adSourceBean.getUnit_id());
    map.put("priority", String.valueOf(adSourceBean.getPriority()));
    map.put("sdk", adSourceBean.getType());
    map.put("ad_type", adSourceBean.getAd_type());
  }

  /**
   * Every timed event passes through here, so the next event measures from this moment. Example:
   * start at 1000 ms, then loadStart at 1300 stores load=300, and loadSuccess at 2100 stores
   * loadSuccess=800, giving the path start->load->loadSuccess.
   */
  private void setMap(String key, String value) {
    stringBuffer.append("->").append(key);
    map.put(key, value);
    updateLastTime();
  }

  public AdBuilder show(AdsInfo.AdListBean.AdSourceBean adSourceBean, String place) {
    long time = TimeUtils.currentTimeMillis() - lastTime;
    setMap("show", String.valueOf(time));
    setAdInfo(adSourceBean, place);
    return this;
  }

  public AdBuilder showSuccess() {
    long time = TimeUtils.currentTimeMillis() - lastTime;
    setMap("showSuccess", String.valueOf(time));
    return this;
  }

  /**
   * Call this first. It clears earlier data, sets the store, restarts the clock and sets isStart,
   * which build requires; it then adds the common and system parameters.
   */
  public AdBuilder start() {
    map.clear();
    stringBuffer = new StringBuffer();
    this.store = "client_ad";
    stringBuffer.append("start");
    this.lastTime = TimeUtils.currentTimeMillis();
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    initSystem();
    return this;
  }

  private void updateLastTime() {
    lastTime = TimeUtils.currentTimeMillis();
  }

  /**
   * Adds one entry per mediation adapter, keyed by its class name, holding the ad error's cause
   * message or the text "null". A list with no entries adds nothing.
   */
  public AdBuilder fail(List<AdapterResponseInfo> adapterResponseInfos) {
    if (CollectionUtils.isNotEmpty(adapterResponseInfos)) {
      for (AdapterResponseInfo adapterResponseInfo : adapterResponseInfos) {
        map.put(adapterResponseInfo.getAdapterClassName(),
            adapterResponseInfo.getAdError() != null && adapterResponseInfo.getAdError().getCause() != null
                ? adapterResponseInfo.getAdError().getCause().getMessage()
                : "null");
      }
    }
    return this;
  }
}
