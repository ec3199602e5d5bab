/*
 * Holds one proxy server profile as public mutable fields with defaults, plus a few getters whose
 * answers combine several flags, and carries the profile between Android components as a
 * Parcelable. Fields can be set directly or through the five-argument constructor, and every field
 * it does not set keeps its initializer. The getters for logging, UDP DNS and WebSocket mode all
 * depend on isUseGo, so changing that one flag changes several answers. writeToParcel and the
 * Parcel constructor must keep the same field order, because the parcel carries no field names.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralarex.shadowsocks.Constants;

import java.util.Date;

public class SsConfig implements Parcelable {
    public String name = "default";
    public String host = "";
    public String password = "";
    public String method = "aes-256-cfb";
    public int remotePort = 12345;
    public int localPort = Constants.Default.LOCAL_PORT;

    public String route = "all";
    public String server;
    public String url;
    public String username;

    /**
     * Boxed Boolean fields can hold null, and writeValue carries that null through a parcel.
     * Getters that unbox them, such as isUseGo and getDnsIp, need them to be non-null.
     */
    public Boolean proxyApps = false;
    public Boolean bypass = false;
    public Boolean udpdns = false;
    public Boolean isChinaDns = false;

    public Boolean auth = false;
    public Boolean ipv6 = false;
    public String individual = "";
    public String directApps = "";
    public Long tx = 0L;//total Ip upload
    public Long rx = 0L;//total Ip download
    public Date date = new Date();
    public Long userOrder = null;
    /**
     * These three primitive booleans are parcelled as single bytes rather than through writeValue.
     */
    public boolean isEnableLog;
    public boolean isKillSwitch = true;
    public boolean killSwitchStopVpn = false;
    public int sswTimeout = 5;
    public Boolean isUseGo = false;
    public String proto = "SS";
    public String route_path = Constants.Route_PATH.BYPASS;
    public Boolean isSupportApp = true;
    /**
     * Has no initializer, so it stays null until it is set, and the parcel round trip keeps that
     * null.
     */
    public Boolean isEnableMpx;
    public Boolean isRemoteDns = true;
    public String trojanJson;


    /**
     * Required by the framework to rebuild instances from a parcel. It delegates to the protected
     * Parcel constructor, which must read exactly what writeToParcel wrote.
     */
    public static final Creator<SsConfig> CREATOR = new Creator<SsConfig>() {
        @Override
        public SsConfig createFromParcel(Parcel source) {
            return new SsConfig(source);
        }

        @Override
        public SsConfig[] newArray(int size) {
            return new SsConfig[size];
        }
    };

    /**
     * Sets only the five connection fields; for example, localPort stays
     * Constants.Default.LOCAL_PORT and proto stays "SS".
     */
    public SsConfig(String name, String host, String password, String method, int remotePort) {
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
    }


    public SsConfig() {
    }

    public Date getDate() {
        return date;
    }

    /**
     * getDnsPort checks the same flag, so the address and the port always come from the same pair.
     * isChinaDns is unboxed here and must be non-null.
     */
    public String getDnsIp() {
        if (isChinaDns) return Constants.Default.CHINA_ALI_DNS;
        return Constants.Default.CLOUDFLARE_DNS;
    }

    public int getDnsPort() {
        if (isChinaDns) return Constants.Default.CHINA_ALI_DNS_PORT;
        return Constants.Default.CLOUDFLARE_DNS_PORT;
    }

    public String getHost() {
        return host;
    }

    public String getIndividual() {
        return individual;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRoute() {
        return route;
    }

    public Long getRx() {
        return rx;
    }

    public Long getTx() {
        return tx;
    }

    public Long getUserOrder() {
        return userOrder;
    }

    public Boolean isAuth() {
        return auth;
    }

    public Boolean isBypass() {
        return bypass;
    }

    /**
     * Exact, case-sensitive match, so a proto of "ss" returns false.
     */
    public boolean isSsProto() {
        return "SS".equals(proto);
    }

    /**
     * Both conditions are needed: proto "SSW" with isUseGo false gives false, and so does isUseGo
     * true with proto "SS".
     */
    public boolean isWebSocket() {
        return isUseGo() && "SSW".equals(proto);
    }

    public boolean isTrojan() {
        return "TROJAN".equals(proto);
    }

    /**
     * Logging is forced off whenever isUseGo is set, while writeToParcel and toString still see
     * the stored field.
     */
    public boolean isEnableLog() {
        if (isUseGo()) return false;
        return isEnableLog;
    }

    public Boolean isIpv6() {
        return ipv6;
    }

    public Boolean isProxyApps() {
        return proxyApps;
    }

    /**
     * Uses the same override as isEnableLog, so udpdns true with isUseGo true yields false.
     */
    public Boolean isUdpdns() {
        return udpdns && !isUseGo();
    }

    /**
     * Unboxes the field, so a null isUseGo throws NullPointerException here and in each getter
     * that calls this one.
     */
    public boolean isUseGo() {
        return isUseGo;
    }

    @Override
    public String toString() {
        return "SsConfig{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", remotePort=" + remotePort +
                ", localPort=" + localPort +
                ", route='" + route + '\'' +
                ", server='" + server + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", udpdns=" + udpdns +
                ", isChinaDns=" + isChinaDns +
                ", auth=" + auth +
                ", ipv6=" + ipv6 +
                ", individual='" + individual + '\'' +
                ", directApps='" + directApps + '\'' +
                ", tx=" + tx +
                ", rx=" + rx +
                ", date=" + date +
                ", userOrder=" + userOrder +
                ", isEnableLog=" + isEnableLog +
                ", isKillSwitch=" + isKillSwitch +
                ", killSwitchStopVpn=" + killSwitchStopVpn +
                ", sswTimeout=" + sswTimeout +
                ", isUseGo=" + isUseGo +
                ", proto='" + proto + '\'' +
                ", route_path='" + route_path + '\'' +
                ", isSupportApp=" + isSupportApp +
                ", isEnableMpx=" + isEnableMpx +
                ", isRemoteDns=" + isRemoteDns +
                ", trojanJson='" + trojanJson + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout, and any new field must be added at the same
        // position in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.host);
        dest.writeString(this.password);
        dest.writeString(this.method);
        dest.writeInt(this.remotePort);
        dest.writeInt(this.localPort);
        dest.writeString(this.route);
        dest.writeString(this.server);
        dest.writeString(this.url);
        dest.writeString(this.username);
        // writeValue tags the type and accepts null, unlike writeInt or writeByte.
        dest.writeValue(this.proxyApps);
        dest.writeValue(this.bypass);
        dest.writeValue(this.udpdns);
        dest.writeValue(this.isChinaDns);
        dest.writeValue(this.auth);
        dest.writeValue(this.ipv6);
        dest.writeString(this.individual);
        dest.writeString(this.directApps);
        dest.writeValue(this.tx);
        dest.writeValue(this.rx);
        // A null date is written as -1, and the constructor turns -1 back into null.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeValue(this.userOrder);
        // Writes 1 for true and 0 for false, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isEnableLog ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isKillSwitch ? (byte) 1 : (byte) 0);
        dest.writeByte(this.killSwitchStopVpn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sswTimeout);
        dest.writeValue(this.isUseGo);
        dest.writeString(this.proto);
        dest.writeString(this.route_path);
        dest.writeValue(this.isSupportApp);
        dest.writeValue(this.isEnableMpx);
        dest.writeValue(this.isRemoteDns);
        dest.writeString(this.trojanJson);
    }

    /**
     * Reads in the exact order writeToParcel wrote. A mismatch shifts every later read and
     * corrupts the object or throws.
     */
    protected SsConfig(Parcel in) {
        this.name = in.readString();
        this.host = in.readString();
        this.password = in.readString();
        this.method = in.readString();
        this.remotePort = in.readInt();
        this.localPort = in.readInt();
        this.route = in.readString();
        this.server = in.readString();
        this.url = in.readString();
        this.username = in.readString();
        // Returns the boxed value, or null if null was written.
        this.proxyApps = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.bypass = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.udpdns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isChinaDns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.auth = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ipv6 = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.individual = in.readString();
        this.directApps = in.readString();
        this.tx = (Long) in.readValue(Long.class.getClassLoader());
        this.rx = (Long) in.readValue(Long.class.getClassLoader());
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.userOrder = (Long) in.readValue(Long.class.getClassLoader());
        this.isEnableLog = in.readByte() != 0;
        this.isKillSwitch = in.readByte() != 0;
        this.killSwitchStopVpn = in.readByte() != 0;
        this.sswTimeout = in.readInt();
        this.isUseGo = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.proto = in.readString();
        this.route_path = in.readString();
        this.isSupportApp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isEnableMpx = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isRemoteDns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.trojanJson = in.readString();
    }
}
