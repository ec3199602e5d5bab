package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * Reply of the official payment request: the links of the payment site.
 */
public class OfficalPaymentInfo extends BaseResponse {

    private LinkInfo links;

    public LinkInfo getLinks() {
        return links;
    }
}
