/*
 * Builds an ad-click report. start clears the map, sets the store name and adds the common
 * parameters plus device details. clickTimes and setAdId then add fields before build passes the
 * builder to TikReport.
 */
package com.melnovio.common.report;

import android.os.Build;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.DeviceUtils;
import com.melnovio.common.DeviceInfo;

public class AdClickBuilder extends ReportBuilder {

  public TikReport build() {
    // The only effect of a missing start is that the collected values are cleared; the same call
    // is returned in every case.
    if (map.isEmpty() || !isStart) {
      if (!isStart) {
        map.clear();
        LogUtils.w("ConnectBuilder is not started");
      }
      return TikReport.getInstance().setBuilder(this);
    }
    return TikReport.getInstance().setBuilder(this);
  }

  public AdClickBuilder clickTimes(int clickTimes) {
    map.put("clickTimes", String.valueOf(clickTimes));
    return this;
  }

  private void initSystem() {
    map.put("deviceName", DeviceInfo.getInstance().getDeviceName());
    map.put("deviceCode", DeviceInfo.getInstance().getDeviceId());
    map.put("language", DeviceInfoUtils.getLanguage());
    map.put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    // The root, adb and emulator keys are written only when true, so a missing key means false.
    if (DeviceUtils.isRooted()) {
      map.put("root", String.valueOf(1));
    }
    if (DeviceUtils.isAdbEnabled()) {
      map.put("adb", String.valueOf(1));
    }
    if (DeviceUtils.isEmulator()) {
      map.put("emulator", String.valueOf(1));
    }
  }

  public AdClickBuilder setAdId(String adId) {
    map.put("adId", adId);
    return this;
  }

  public AdClickBuilder start() {
    map.clear();
    this.store = "client_ad_user_exp";
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    initSystem();
    return this;
  }
}
