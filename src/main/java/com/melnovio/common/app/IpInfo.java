package com.melnovio.common.app;

import com.melnovio.common.api.base.BaseResponse;

/**
 * The app's public address as the API server sees it (GET /ip).
 */
public class IpInfo extends BaseResponse {
    public String ip;

    public String getIp() {
        return ip;
    }
}
