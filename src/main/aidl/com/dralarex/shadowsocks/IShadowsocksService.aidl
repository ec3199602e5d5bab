package com.dralarex.shadowsocks;

import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.database.SsConfig;

interface IShadowsocksService {
    int getState();

    void registerCallback(IShadowsocksCallback cb);

    void unregisterCallback();

    String getModel();

    int changeModel(String model);

    void start(in SsConfig config);

    void stop();
}
