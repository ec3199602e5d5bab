/*
 * Holds one purchase's originalJson and signature for PayManager's persisted cache;
 * removePayResult matches entries by originalJson.
 */
package com.melnovio.common.pay;

import com.tordevio.core.entity.BaseEntity;

/**
 * 订阅支付后结果的缓存类
 */
public class PayResult implements BaseEntity {

    public PayResult(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String originalJson;
    public String signature;

}
