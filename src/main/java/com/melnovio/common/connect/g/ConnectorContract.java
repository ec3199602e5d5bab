package com.melnovio.common.connect.g;

import com.melnovio.common.connect.entity.BoostInfo;

public class ConnectorContract {

    /**
     * Drives one kind of VPN service: bind to it, start it with a config, stop it.
     */
    public interface Connector {
        void connect();

        boolean disconnect();

        void bindService();

        void unbindService();

        void setConfig(BoostInfo config);

        BoostInfo getConfig();
    }
}
