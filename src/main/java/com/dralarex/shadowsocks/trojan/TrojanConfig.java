/*
 * Collects a line's settings through setters, then turns them into a client JSON string via
 * TrojanInfo. The setters must run before generateTrojanConfigJSON, and any int left unset stays
 * 0.
 */
package com.dralarex.shadowsocks.trojan;

import com.google.gson.JsonObject;
import com.tordevio.core.util.JsonUtils;

import java.util.Collections;

/**
 * Builds the trojan client config for the Go engine from the line's address, port and password.
 */
public class TrojanConfig {
    private int localPort;
    private boolean enableIpv6;
    private String remoteAddr;
    private int remotePort;
    private String password;

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Same keys as TrojanInfo; the TLS server name is the remote address.
     */
    public String generateTrojanConfigJSON() {
        TrojanInfo info = new TrojanInfo();
        info.run_type = "client";
        info.local_addr = "127.0.0.1";
        info.local_port = localPort;
        info.remote_addr = remoteAddr;
        info.remote_port = remotePort;
        // password is a list in the trojan format, here holding the one password.
        info.password = Collections.singletonList(password);
        info.ssl = new JsonObject();
        // Certificate verification is on, and setting sni to remoteAddr means the server's
        // certificate must match that name.
        info.ssl.addProperty("verify", true);
        info.ssl.addProperty("sni", remoteAddr);
        info.tcp = new JsonObject();
        // prefer_ipv4 is the inverse of enableIpv6, so enabling IPv6 writes false.
        info.tcp.addProperty("prefer_ipv4", !enableIpv6);
        return JsonUtils.toJson(info);
    }
}
