/*
 * Immutable result of pinging one address, built by PingTester with the average round trip, the
 * loss and a success flag.
 */
package com.melnovio.common.line.ping;

/**
 * 对一个地址 ping 的结果
 */
public class PingBean {
    private final String address;
    /**
     * The resolved address, or null when the lookup failed.
     */
    private final String ip;
    /**
     * Average in milliseconds over the replies that came back, or 0 when none did.
     */
    private final float rttAvg;
    // 丢包百分比，0 - 100
    private final float lossRate;
    /**
     * True when at least one probe answered.
     */
    private final boolean success;

    public PingBean(String address, String ip, float rttAvg, float lossRate, boolean success) {
        this.address = address;
        this.ip = ip;
        this.rttAvg = rttAvg;
        this.lossRate = lossRate;
        this.success = success;
    }

    public String getAddress() {
        return address;
    }

    public String getIp() {
        return ip;
    }

    public float getRttAvg() {
        return rttAvg;
    }

    public float getLossRate() {
        return lossRate;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "PingBean{" +
                "address='" + address + '\'' +
                ", ip='" + ip + '\'' +
                ", rttAvg=" + rttAvg +
                ", lossRate=" + lossRate +
                ", success=" + success +
                '}';
    }
}
