/*
 * Lazily created singleton holding device details that the DeviceName library reports
 * asynchronously. BaseApp calls init on a background thread, and the getters return "" until the
 * callback has stored a non-null result.
 */
package com.melnovio.common;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import com.jaredrummler.android.device.DeviceName;

public class DeviceInfo {

    /**
     * volatile together with the double-checked lock in getInstance means only one instance is
     * built, even when called from several threads.
     */
    private volatile static DeviceInfo instance;

    private DeviceName.DeviceInfo deviceInfo;

    private DeviceInfo() {

    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    public String getDeviceName() {
        if (deviceInfo != null) {
            return deviceInfo.getName();
        }
        return "";
    }

        public String getDeviceId() {
            if(deviceInfo!=null){
                return deviceInfo.codename;
            }
            return "";
        }

    public void init(Context context) {
        DeviceName.init(context);
        DeviceName.with(context)
                .request(new DeviceName.Callback() {
                    @Override
                    public void onFinished(DeviceName.DeviceInfo info, Exception e) {
                        if (e != null) {
                            LogUtils.w("request DeviceName = " + e);
                        }
                        // Stored even when e is non-null, so the getters fall back to "" whenever
                        // info is null.
                        deviceInfo = info;
                    }
                });
    }
}
