/*
 * Contract for a byte-stream connection: set a listener and an executor, connect, queue bytes with
 * send, close, and query whether the socket is closed.
 */
package com.tordevio.core.net.ssl;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface SocketConnection {
    void connect(Context context);

    void setListener(SocketListener socketListener);

    void setExecutor(ExecutorService executorService);

    void send(byte[] bytes);

    void send(byte[] bytes, int offset, int size);

    void close();

    boolean isClosed();
}
