/*
 * Records one VPN connection attempt as a report. start clears state, notes the overall start time
 * and the phase clock, and fills device, host and setting fields. Each phase method, such as
 * getSession, register, connectStart or connectOn, stores the milliseconds since the previous
 * phase and appends its name to an action path. build sets linkStatus, computes duration if
 * connect-on was never reached, adds the best auto-region line and the path, and hands the builder
 * to TikReport.
 */
package com.melnovio.common.report;

import android.os.Build;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.TimeUtils;
import com.melnovio.common.DeviceInfo;
import com.melnovio.common.api.ApiHostChecker;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Locale;

public class ConnectBuilder extends ReportBuilder {
  /**
   * Wall-clock time of start. Total duration is measured from here, while per-phase times use the
   * separate phase clock.
   */
  private long startTime = 0L;
  /**
   * Total time since start, set by connectOn, or by build when connect-on was never reached; start
   * resets it to 0.
   */
  public long duration = 0L;
  /**
   * 时间戳
   */
  private long lastTime = 0L;
  /**
   * Phase names in call order, joined by -> and beginning with start.
   */
  private StringBuffer stringBuffer = new StringBuffer();

  public TikReport build() {
    if (map.isEmpty() || !isStart) {
      if (!isStart) {
        map.clear();
        LogUtils.w("ConnectBuilder is not started");
      }
      return TikReport.getInstance().setBuilder(this);
    }
    // If connect-on never happened, the attempt counts as not linked and duration runs up to now;
    // otherwise the duration stored by connectOn is kept. Example: start at 0 and build at 7500
    // without connect-on gives duration=7500 and linkStatus=0.
    if (!isConnectOn()) {
      this.duration = TimeUtils.currentTimeMillis() - this.startTime;
      map.put("duration", String.valueOf(duration));
      map.put("linkStatus", String.valueOf(0));
    } else {
      map.put("linkStatus", String.valueOf(1));
    }
    LineInfo lineInfo = RegionManager.getInstance().getAutoRegion().getBestLine();
    if (lineInfo != null) {
      // Locale.US keeps the numbers in ASCII digits, and lost is cast to int to fit the %d
      // placeholder.
      map.put("bestLine", String.format(
          Locale.US,
          "%s | %s/ ping: %d ms, lost: %d, available: %d ",
          lineInfo.ipaddr, lineInfo.name, lineInfo.avgRttMs, (int) (lineInfo.lost), lineInfo.available
      ));
    }
    if (stringBuffer != null && !TextUtils.isEmpty(stringBuffer.toString())) {
      map.put("actionPath", stringBuffer.toString());
    }
    return TikReport.getInstance().setBuilder(this);
  }

  public ConnectBuilder changeLine() {
    setMap("changeLine", String.valueOf(1));
    return this;
  }

  public ConnectBuilder changeMode() {
    setMap("changeMode", String.valueOf(1));
    return this;
  }

  private String calculateTime() {
    return String.valueOf(TimeUtils.currentTimeMillis() - lastTime);
  }

  public ConnectBuilder connectCancel() {
    // Also sets a fixed error text, replacing any error stored earlier.
    setMap("connect-cancel", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    map.put("error", "connect cancel");
    return this;
  }

  public ConnectBuilder connectError() {
    setMap("connect-error", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    return this;
  }

  public ConnectBuilder connectOn() {
    setMap("connect-on", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    // Reads the clock again instead of reusing the phase time, so duration counts from startTime,
    // not from the last phase.
    this.duration = TimeUtils.currentTimeMillis() - this.startTime;
    map.put("duration", String.valueOf(duration));
    return this;
  }

  public ConnectBuilder connectStart() {
    setMap("connect-start", calculateTime());
    return this;
  }

  public ConnectBuilder connectSuccess() {
    setMap("connect-success", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    return this;
  }

  public ConnectBuilder error(String error) {
    map.put("error", error);
    return this;
  }

  public ConnectBuilder getLines() {
    setMap("getLines", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    return this;
  }

  public ConnectBuilder getSession() {
    setMap("getSession", calculateTime());
    return this;
  }

  /**
   * True only if connectOn ran since the last start; build uses it to choose linkStatus.
   */
  public boolean isConnectOn() {
    return map.containsKey("connect-on");
  }

  public boolean isConnectSuccess() {
    return map.containsKey("connect-success");
  }

  private void initHost() {
    map.put("dns", AppAdController.getInstance().getDns());
    map.put("host", ApiHostChecker.getHost());
    map.put("hostTestTime", String.valueOf(ApiHostChecker.getHostTestTime()));
    map.put("urlTestTimes", String.valueOf(ApiHostChecker.urlTestTimes));
  }

  private void initSystem() {
    map.put("deviceName", DeviceInfo.getInstance().getDeviceName());
    map.put("deviceCode", DeviceInfo.getInstance().getDeviceId());
    map.put("language", DeviceInfoUtils.getLanguage());
    map.put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    String androidId = DeviceUtils.getAndroidId();
    // A blank id is reported as empty, so the key is always present.
    map.put("androidId", TextUtils.isEmpty(androidId) ? "empty" : androidId);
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

  public ConnectBuilder register() {
    setMap("register", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    return this;
  }

  /**
   * Adds retry to the path and advances the clock. Afterwards the retry key holds 1 and
   * retry-error holds the message.
   */
  public ConnectBuilder retry(String error) {
    setMap("retry", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    map.put("retry", String.valueOf(1));
    map.put("retry-error", error);
    return this;
  }

  public ConnectBuilder setAfterConnect(int state, String message, long ttfb, String contextLength) {
    // Measures from the last phase and subtracts 2000 ms. For example, a call 3500 ms after the
    // last phase gives checkVpnTime=1500. This call neither adds to the path nor moves the clock.
    long time = TimeUtils.currentTimeMillis() - lastTime - 2000L;
    map.put("checkVpnTime", String.valueOf(time));
    map.put("checkVpn", String.valueOf(state));
    if (!TextUtils.isEmpty(message)) {
      map.put("checkVpnMsg", message);
    }
    map.put("ttfb", String.valueOf(ttfb));
    map.put("contextLength", contextLength);
    return this;
  }

  /**
   * With a line, it reports the line's loss, ping, address, name and availability, plus the UDP
   * probe figures when present and the UDP setting for non-game lines. Without a line, it falls
   * back to the current connection: -1 for loss, ping and availability, the server from ssConf or
   * else gtsConf, and the line name. With no connection info at all, only server_name is set.
   */
  public ConnectBuilder setConnectLineInfo(LineInfo lineInfo) {
    if (lineInfo != null) {
      map.put("packetLoss", String.valueOf(lineInfo.getLost()));
      map.put("ping", String.valueOf(lineInfo.getAvgRttMs()));
      map.put("server_ip", lineInfo.ipaddr);
      map.put("server_name", lineInfo.name);
      map.put("available", String.valueOf(lineInfo.available));
      if (lineInfo.udpingResult != null) {
        map.put("udp_avg", String.valueOf(lineInfo.udpingResult.avgRtt));
        map.put("udp_loss", String.valueOf(lineInfo.udpingResult.loss));
      }
      if (!lineInfo.isGameLine()) {
        map.put("udp", String.valueOf(AppAdController.getInstance().isUdpEnabled() ? 1 : 0));
      }
    } else {
      LogUtils.i("setConnectLineInfo but lineInfo is null");
      ConnectInfo connectInfo = ConnectManager.getInstance().getConnectInfo();
      if (connectInfo != null) {
        map.put("packetLoss", String.valueOf(-1));
        map.put("ping", String.valueOf(-1));
        if (connectInfo.config != null) {
          if (connectInfo.config.ssConf != null) {
            map.put("server_ip", connectInfo.config.ssConf.server);
          } else if (connectInfo.config.gtsConf != null) {
            map.put("server_ip", connectInfo.config.gtsConf.server);
          }
        }
        map.put("server_name", connectInfo.lineName);
        map.put("available", String.valueOf(-1));
      } else {
        map.put("server_name", "error server");
      }
    }
    return this;
  }

  public ConnectBuilder setConnectMode(String vpnMode) {
    map.put("connectMode", vpnMode);
    return this;
  }

  public ConnectBuilder setRegion(String selectName) {
    map.put("selectRegion", selectName);
    return this;
  }

  public ConnectBuilder setStrategy(boolean isTestAuto) {
    if (isTestAuto) {
      map.put("strategy", "auto");
    } else {
      map.put("strategy", "current");
    }
    return this;
  }

  private void setMap(String key, String value) {
    stringBuffer.append("->").append(key);
    map.put(key, value);
    updateLastTime();
  }

  public ConnectBuilder setupProfile() {
    setMap("setupProfile", String.valueOf(TimeUtils.currentTimeMillis() - lastTime));
    return this;
  }

  /**
   * Stores the error text instead of a time but still advances the clock; a null error becomes the
   * text null.
   */
  public ConnectBuilder sswBuildError(String error) {
    setMap("sswBuildError", String.valueOf(error));
    return this;
  }

  /**
   * Call this before any phase method. The clock starts here, and build discards the map while
   * isStart is false; this is the call in this class that sets isStart.
   */
  public ConnectBuilder start() {
    map.clear();
    stringBuffer = new StringBuffer();
    this.store = "client_connect_log";
    stringBuffer.append("start");
    this.startTime = TimeUtils.currentTimeMillis();
    this.lastTime = TimeUtils.currentTimeMillis();
    duration = 0L;
    isStart = true;
    TikReport.getInstance().putCommonParams(map);
    map.put("killSwitch", AppAdController.getInstance().isKillSwitchOn() ? "1" : "0");
    map.put("selectMode", RegionManager.getInstance().getVpnMode());
    initSystem();
    initHost();
    return this;
  }

  private void updateLastTime() {
    lastTime = TimeUtils.currentTimeMillis();
  }

  public ConnectBuilder useHost() {
    setMap("vpnUseHost", String.valueOf(1));
    return this;
  }
}
