package com.tordevio.core.entity;

/**
 * Device identity: app id, device code (pid), serial (hid) and the registration or mac string.
 */
public class MacInfo implements IEntity {
    public String appId;
    public String pid;
    public String hid;
    public String mac;

    public MacInfo(String appId, String pid, String hid, String mac) {
        this.appId = appId;
        this.pid = pid;
        this.hid = hid;
        this.mac = mac;
    }
}
