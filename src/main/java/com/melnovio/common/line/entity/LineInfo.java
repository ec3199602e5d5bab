/*
 * Holds one line as the server sends it, plus the results of local tests, which testers write
 * straight into the public fields. LineComparator uses those test fields to order lines best
 * first.
 */
package com.melnovio.common.line.entity;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.Constants2;
import com.melnovio.common.line.available.UdpingResult;
import com.tordevio.core.entity.BaseEntity;

import java.util.Comparator;

/**
 * 一条线路：服务端下发的地址、端口与类型，加上本地测试得到的 available / lost / rtt
 */
public class LineInfo implements BaseEntity {
    public int id;
    public String name;
    public String ipaddr;
    /**
     * Filled from the JSON key free.
     */
    @SerializedName("free")
    public boolean isFree;
    // normal / streaming / game (Constants2.ModeType)
    public String type;
    public boolean ws;
    public String sswURL;
    public int detectPort;
    public int udpingPort;

    /**
     * Written by local tests rather than the server. PingTester sets avgRttMs, lost and
     * pingSuccess, with lost as a percent from 0 to 100.
     */
    public int avgRttMs;
    public int available;
    public float lost;
    public boolean pingSuccess;
    public boolean hasTestCache;
    public UdpingResult udpingResult;

    public UdpingResult getUdpingResult() {
        return udpingResult;
    }

    public void setUdpingResult(UdpingResult udpingResult) {
        this.udpingResult = udpingResult;
    }

    public float getLost() {
        return lost;
    }

    public int getAvgRttMs() {
        return avgRttMs;
    }

    /**
     * Only the value 1 counts as available. 0 and any other value do not.
     */
    public boolean isAvailable() {
        return available == 1;
    }

    public boolean supportWs() {
        return ws;
    }

    public boolean isGameLine() {
        return Constants2.ModeType.TYPE_GAME.equals(type);
    }

    public boolean isNormalLine() {
        return Constants2.ModeType.TYPE_NORMAL.equals(type);
    }

    public boolean isMediaLine() {
        return Constants2.ModeType.TYPE_STREAMING.equals(type);
    }

    @Override
    public String toString() {
        return "LineInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ipaddr='" + ipaddr + '\'' +
                ", isFree=" + isFree +
                ", available=" + available +
                ", lost=" + lost +
                ", avgRttMs=" + avgRttMs +
                '}';
    }

    /**
     * 最好的线路排在前面：可用的优先，其次 ping 成功的，再按丢包率、延迟从低到高
     */
    public static class LineComparator implements Comparator<LineInfo> {
        @Override
        public int compare(LineInfo l1, LineInfo l2) {
            // Example: A is available with 20% loss and 80 ms, B is available with 0% loss and 200
            // ms, and both pinged, so B sorts first on loss before rtt is compared.
            if (l1.isAvailable() != l2.isAvailable()) {
                return l1.isAvailable() ? -1 : 1;
            }
            if (l1.pingSuccess != l2.pingSuccess) {
                return l1.pingSuccess ? -1 : 1;
            }
            // The float inequality is exact, so any difference in loss decides the order, and
            // equal loss falls through to rtt.
            if (l1.lost != l2.lost) {
                return Float.compare(l1.lost, l2.lost);
            }
            return Integer.compare(l1.avgRttMs, l2.avgRttMs);
        }
    }
}
