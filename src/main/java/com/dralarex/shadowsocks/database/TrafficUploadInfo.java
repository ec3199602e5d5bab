/*
 * Holds one traffic session's server address, start, length and byte counts, and moves the record
 * across a Parcel.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic of one finished session, kept by FobTraffic until it is handed to the app. Times are in
 * seconds, counts in bytes.
 */
public class TrafficUploadInfo implements Parcelable {
    public String serverIp;
    public long startTime;
    public long duration;
    /**
     * While FobTraffic's session is open, txBytes and rxBytes hold the UID counters at its start.
     * At disconnect they become the difference.
     */
    public long txBytes;
    public long rxBytes;

    /**
     * CREATOR is the static factory Android looks up to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<TrafficUploadInfo> CREATOR = new Creator<TrafficUploadInfo>() {
        @Override
        public TrafficUploadInfo createFromParcel(Parcel source) {
            return new TrafficUploadInfo(source);
        }

        @Override
        public TrafficUploadInfo[] newArray(int size) {
            return new TrafficUploadInfo[size];
        }
    };

    public TrafficUploadInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so adding or reordering a field
     * means changing both methods together.
     */
    protected TrafficUploadInfo(Parcel in) {
        serverIp = in.readString();
        startTime = in.readLong();
        duration = in.readLong();
        txBytes = in.readLong();
        rxBytes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverIp);
        dest.writeLong(startTime);
        dest.writeLong(duration);
        dest.writeLong(txBytes);
        dest.writeLong(rxBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "TrafficUploadInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", txBytes=" + txBytes +
                ", rxBytes=" + rxBytes +
                '}';
    }
}
