/*
 * Callbacks a connection raises on connecting, receiving, completing writes, errors and closing.
 */
package com.tordevio.core.net.ssl;

public interface SocketListener {

    void onWriteSuccess(byte[] bytes);

    void onError(Throwable e);

    void onConnected();

    void onReceive(byte[] data, int offset, int size);

    void onClose();
}
