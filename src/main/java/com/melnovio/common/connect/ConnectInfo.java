package com.melnovio.common.connect;

import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.connect.entity.BoostInfo;

/**
 * The server's session for one line: ssConf for the SS service (SS/SSW/TROJAN) or gtsConf for GTS.
 */
public class ConnectInfo extends BaseResponse {
    public int lineID;
    public String lineName;
    public boolean supportBt;
    public Config config;

    public static class Config {
        public BoostInfo ssConf;
        public BoostInfo gtsConf;
    }

    @Override
    public String toString() {
        return "ConnectInfo{lineID=" + lineID + ", lineName='" + lineName + "', supportBt=" + supportBt
                + ", ssConf=" + (config == null ? null : config.ssConf)
                + ", gtsConf=" + (config == null ? null : config.gtsConf) + '}';
    }
}
