/*
 * Holds the pass or fail of one availability check together with the LineInfo it ran on; toString
 * logs only the outcome and the line's ipaddr.
 */
package com.melnovio.common.line.available;

import com.melnovio.common.line.entity.LineInfo;

/**
 * 单个线路可用性测试的结果
 */
public class AvailableResult {
    enum REASON {
        TCP_FAIL, TCP_TIMEOUT,
        UDP_FAIL, UDP_TIMEOUT
    }

    public LineInfo line;
    public boolean success;

    public AvailableResult(boolean success, LineInfo line) {
        this.line = line;
        this.success = success;
    }

    @Override
    public String toString() {
        return "AvailableResult{" +
                "success=" + success +
                ", ip='" + line.ipaddr+ '}';
    }

}
