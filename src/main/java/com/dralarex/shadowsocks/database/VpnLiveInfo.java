/*
 * Carries one connection's live-check tally through a Parcel, with the booleans written as single
 * bytes.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Live-check record of one connection, kept by LiveCollect and handed to the app once.
 */
public class VpnLiveInfo implements Parcelable {
    public String serverIp;
    public String connectMode;
    public int checkTimes;
    public int successTimes;
    public boolean lastTimeSuccess;
    public long logTime;
    public long duration;
    public boolean killSwitchExit;

    /**
     * CREATOR is the static field the Parcelable machinery looks up to rebuild instances and
     * arrays.
     */
    public static final Creator<VpnLiveInfo> CREATOR = new Creator<VpnLiveInfo>() {
        @Override
        public VpnLiveInfo createFromParcel(Parcel source) {
            return new VpnLiveInfo(source);
        }

        @Override
        public VpnLiveInfo[] newArray(int size) {
            return new VpnLiveInfo[size];
        }
    };

    public VpnLiveInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel has no field names, so a mismatch
     * would shift every later value.
     */
    protected VpnLiveInfo(Parcel in) {
        serverIp = in.readString();
        connectMode = in.readString();
        checkTimes = in.readInt();
        successTimes = in.readInt();
        // A boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        lastTimeSuccess = in.readByte() != 0;
        logTime = in.readLong();
        duration = in.readLong();
        killSwitchExit = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverIp);
        dest.writeString(connectMode);
        dest.writeInt(checkTimes);
        dest.writeInt(successTimes);
        // The byte written here must match the readByte in the constructor.
        dest.writeByte(lastTimeSuccess ? (byte) 1 : (byte) 0);
        dest.writeLong(logTime);
        dest.writeLong(duration);
        dest.writeByte(killSwitchExit ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public String toString() {
        return "VpnLiveInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", connectMode='" + connectMode + '\'' +
                ", checkTimes=" + checkTimes +
                ", successTimes=" + successTimes +
                ", lastTimeSuccess=" + lastTimeSuccess +
                ", logTime=" + logTime +
                ", duration=" + duration +
                ", killSwitchExit=" + killSwitchExit +
                '}';
    }
}
