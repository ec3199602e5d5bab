package com.dralarex.shadowsocks.trojan;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Trojan client config as JSON keys; an imported config is read into it, given local settings and
 * written back, so its keys are kept here; the nested sections are kept whole.
 */
public class TrojanInfo {
    public String run_type;
    public String local_addr;
    public int local_port;
    public String remote_addr;
    public int remote_port;
    public List<String> password;
    public int udp_timeout;
    public int log_level;
    public String log_file;
    public JsonObject ssl;
    public JsonObject tcp;
    public JsonObject mux;
    public JsonObject websocket;

    public void setLocal_addr(String local_addr) {
        this.local_addr = local_addr;
    }

    public void setLocal_port(int local_port) {
        this.local_port = local_port;
    }

    public void setUdp_timeout(int udp_timeout) {
        this.udp_timeout = udp_timeout;
    }

    public void setLog_level(int log_level) {
        this.log_level = log_level;
    }

    public void setLog_file(String log_file) {
        this.log_file = log_file;
    }
}
