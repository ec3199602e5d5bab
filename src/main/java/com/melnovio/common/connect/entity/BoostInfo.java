/*
 * Holds the parameters of one connection line as plain public fields, filled by Gson and read by
 * the connectors. ShadowsocksConnector reads server, port, password, method, host, username, url,
 * enableMpx and trojanJson. VpnConnector passes server, port, password, token, header_key, net,
 * mtu and encrypt as intent extras.
 */
package com.melnovio.common.connect.entity;

import com.tordevio.core.entity.Entity;
import com.google.gson.annotations.SerializedName;

public class BoostInfo implements Entity {
    public String server;
    /**
     * Gson accepts either the "protocol" or the "proto" key here and writes "protocol" when
     * serializing.
     */
    @SerializedName(value = "protocol", alternate = "proto")
    public String proto;
    /**
     * Accepts "server_port" or "port"; when neither key is present the field stays 0.
     */
    @SerializedName(value = "server_port", alternate = "port")
    public int port;
    public int timeout;
    public int encrypt;
    /**
     * The JSON key must be exactly "mTU"; Gson matches it case-sensitively, so a lowercase "mtu"
     * key is not read.
     */
    @SerializedName("mTU")
    public int mtu;
    public String net;
    public String token;
    @SerializedName(value = "headerKey")
    public String header_key;
    public String line_id;
    public String gateway;
    public String url;
    public String username;
    public String password;
    public String method;
    public String host;
    public boolean enableMpx;
    public String trojanJson;

    @Override
    public String toString() {
        // Token and password print as *** when set and as null when absent; trojanJson is not part
        // of the string.
        return "BoostInfo{" +
                "server='" + server + '\'' +
                ", port=" + port +
                ", timeout=" + timeout +
                ", encrypt=" + encrypt +
                ", mtu=" + mtu +
                ", net='" + net + '\'' +
                ", proto='" + proto + '\'' +
                ", token='" + (token == null ? null : "***") + '\'' +
                ", header_key='" + header_key + '\'' +
                ", line_id='" + line_id + '\'' +
                ", gateway='" + gateway + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "***") + '\'' +
                ", method='" + method + '\'' +
                ", host='" + host + '\'' +
                ", enableMpx=" + enableMpx +
                '}';
    }
}
