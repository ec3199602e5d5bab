package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * Reply of the charge report: the user the server credited with the purchase (0 when nothing was reported).
 */
public class ChargeReportInfo extends BaseResponse {

    public int user_id;

}
