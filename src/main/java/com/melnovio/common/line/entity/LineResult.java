/*
 * Bundles the cached ping, availability and udping results of one line. The fields mirror those
 * LineInfo keeps.
 */
package com.melnovio.common.line.entity;

import com.melnovio.common.line.available.UdpingResult;

/**
 * 一条线路缓存的测试结果：ping、可用性与 udping 放在一起
 */
public class LineResult {
    public int avgRttMs;
    public float lost;
    public boolean pingSuccess;
    public String address;
    public String ip;
    public int available;
    public UdpingResult result;
}
