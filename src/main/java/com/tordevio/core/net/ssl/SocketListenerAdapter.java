/*
 * Base listener whose callbacks only log, under a tag supplied by the subclass, which overrides
 * the events it handles. The received and written arrays are logged by their default toString, so
 * the log shows the array object rather than its bytes or length.
 */
package com.tordevio.core.net.ssl;

import com.tordevio.core.log.LogUtils;

public abstract class SocketListenerAdapter implements SocketListener {
    String tag = "AbsSocketListener";

    public SocketListenerAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onReceive(byte[] data, int offset, int size) {
        LogUtils.i(tag, "recv data length = " + data.toString() + " offset => " + offset + " | szie = " + size);
    }

    @Override
    public void onClose() {
        LogUtils.d(tag, "connClose = ");
    }

    @Override
    public void onWriteSuccess(byte[] bytes) {
        LogUtils.d(tag, "writeSuccess = " + bytes.toString());
    }

    @Override
    public void onConnected() {
        LogUtils.i(tag, "connSuccess = ");
    }

    @Override
    public void onError(Throwable e) {
        // Interrupts are logged at debug level, and any other error is logged as a warning.
        if (e instanceof InterruptedException) {
            LogUtils.d(tag, "InterruptedException ");
        } else {
            LogUtils.w(tag, "connFaild = " + e);
        }
    }
}
