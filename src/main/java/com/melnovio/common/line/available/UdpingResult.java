/*
 * Holds the average round trip and the loss that one UDP ping run reported, copied from the Udping
 * result's avg and lost fields.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.entity.IEntity;

/**
 * udpping 测试结果
 */
public class UdpingResult implements IEntity {

    public long avgRtt;
    public long loss;

    public UdpingResult(long avgRtt, long loss) {
        this.avgRtt = avgRtt;
        this.loss = loss;
    }

    @Override
    public String toString() {
        return "UdpingResult{" +
                "avgRtt=" + avgRtt +
                ", loss=" + loss +
                '}';
    }
}
