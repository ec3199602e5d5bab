package com.dralarex.shadowsocks.netlive;

/**
 * Outcome of one live check.
 */
public class LiveResult {
    boolean mIsSuccess;

    public LiveResult(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }
}
