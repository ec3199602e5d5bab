/*
 * Pairs a line id with the epoch milliseconds when it was saved, and is stored as JSON in
 * preferences.
 */
package com.melnovio.common.line.available;

/**
 * 推荐线路的 id 与保存时间
 */
public
class RecommendRecord {

    public Integer lineId;
    public long time;

    public RecommendRecord(Integer lineId, long time) {
        this.lineId = lineId;
        this.time = time;
    }
}
