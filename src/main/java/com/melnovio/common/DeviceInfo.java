package com.melnovio.common;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import c.c.a.a.c_2;

public class DeviceInfo {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static DeviceInfo instance;

    private c_2.c_3 deviceInfo;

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
        // Returns an empty string until the callback from init has delivered a result.
        if (deviceInfo != null) {
            return deviceInfo.a();
        }
        return "";
    }

        public String getDeviceId() {
            if(deviceInfo!=null){
                return deviceInfo.c_4;
            }
            return "";
        }

    public void init(Context context) {
        c_2.b(context);
        c_2.c(context)
                .a(new c_2.b_2() {
                    @Override
                    public void a(c_2.c_3 d, Exception e) {
                        if (e != null) {
                            LogUtils.w("request DeviceName = " + e);
                        }
                        // Assigned even when an error is reported, so a later failure replaces an
                        // earlier result. If it is null, the getters fall back to empty strings.
                        deviceInfo = d;
                    }
                });
    }
}
