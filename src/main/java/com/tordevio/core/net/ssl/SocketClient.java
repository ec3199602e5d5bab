/*
 * Plain TCP client whose work runs entirely on a caller-supplied executor, which must be set
 * before connect or close does anything. connect submits one task that opens the socket with a
 * timeout and then runs readLoop on that same task. readLoop gets the streams, reports
 * onConnected, starts the writer task and passes each received chunk to onReceive until end of
 * stream or an error. send only enqueues segments, and the writer drains the queue to the socket
 * in order. closeAll submits the closing of the streams and socket as another task and cancels
 * both futures. close also reports onClose and detaches the listener.
 */
package com.tordevio.core.net.ssl;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketClient implements SocketConnection {
    protected String tag = this.getClass().getSimpleName();
    protected SocketListener listener;

    protected String host;
    protected int port;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected Socket socket;

    /**
     * This is the maximum number of bytes per read, and so per onReceive call.
     */
    protected final int readBufferSize = 3000;
    protected int connectTimeout = 30000;
    /**
     * 2 MiB, applied in openSocket before connecting, because the receive buffer affects what the
     * connection negotiates.
     */
    protected final int receiveBufferSize = 2 * 1024 * 1024;

    private ExecutorService executor = null;
    private Future writeFuture;
    private Future readFuture;

    /**
     * The queue is unbounded, so send never waits for space. Segments sent before connecting wait
     * here until the writer starts.
     */
    private LinkedBlockingQueue<ByteSegment> writeQueue = new LinkedBlockingQueue<>();

    public SocketClient(String host, int port, int connectTimeout) {
        this(host, port, connectTimeout, null);
    }

    public SocketClient(String host, int port, int connectTimeout, SocketListener listener) {
        this.listener = listener;
        this.connectTimeout = connectTimeout;
        this.host = host;
        this.port = port;
    }

    /**
     * Runs on the connect task. The buffer is reused, so each onReceive views the same array that
     * the next read overwrites, and a listener must consume or copy the data before returning. Any
     * exception, including one thrown by the listener, closes everything and is reported through
     * onError.
     */
    private void readLoop() {
        try {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            if (listener != null) {
                listener.onConnected();
            }

            // The writer starts only after outputStream is assigned, because it writes to that
            // field.
            startWriter();

            int size = 0;
            byte[] buffer = new byte[readBufferSize];

            while (true) {
                size = inputStream.read(buffer, 0, readBufferSize);
                // -1 means the peer closed: the socket is closed and the writer stopped, without
                // onClose.
                if (size == -1) {
                    closeAll();
                    break;
                }

                if (listener != null) {
                    listener.onReceive(buffer, 0, size);
                }
            }
        } catch (Exception e) {
            closeAll();

            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * 启动写入线程
     */
    private void startWriter() {
        // Only one writer runs at a time. When its loop ends on an interrupt or an IOException,
        // the queue is cleared, so unsent segments are dropped. A write failure is printed, not
        // reported through onError.
        if (writeFuture == null || writeFuture.isDone()) {
            writeFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            ByteSegment segment = writeQueue.take();
                            if (segment != null) {
                                outputStream.write(segment.bytes, segment.offset, segment.length);
                                if (listener != null) {
                                    listener.onWriteSuccess(segment.bytes);
                                }
                            } else {
                                break;
                            }
                        } catch (InterruptedException e) {
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    writeQueue.clear();
                }

            });
        }
    }

    /**
     * 关闭所有连接
     */
    public void close() {
        closeAll();

        if (listener != null) {
            listener.onClose();
            listener = null;
        }
    }

    /**
     * 关闭所有连接(内部使用)
     */
    private void closeAll() {
        // Without an executor, nothing is closed and no future is cancelled.
        if (isExecutorMissing()) return;
        // Closing runs on the executor, not the caller's thread. Closing the socket makes a read
        // blocked in readLoop throw a SocketException, which readLoop reports through onError if a
        // listener is still set.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (writeFuture != null) {
            // cancel(true) interrupts the writer blocked in take, which makes its loop exit.
            writeFuture.cancel(true);
        }

        if (readFuture != null) {
            readFuture.cancel(true);
        }

    }

    /**
     * 连接到服务器
     */
    @Override
    public void connect(final Context context) {
        if (isExecutorMissing()) return;
        // readFuture spans the whole connection, because readLoop runs inside this task after the
        // socket opens.
        readFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openSocket(context);
                    // A socket that is not open after openSocket is turned into a SocketException,
                    // so it reaches onError like any connect failure.
                    if (socket.isConnected() && !socket.isClosed()) {
                        readLoop();
                    } else {
                        LogUtils.i(tag, "socket connect error");
                        throw new SocketException("not connect");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        });
    }

    private boolean isExecutorMissing() {
        if (executor == null) {
            LogUtils.w(tag, "esSocket not setting");
            return true;
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        // Before connect no socket exists, so this reports false.
        return socket != null && socket.isClosed();
    }

    @Override
    public void send(byte[] bytes) {
        // A null array throws NullPointerException here, before anything is queued.
        send(bytes, 0, bytes.length);
    }

    /**
     * 发送信息到数据缓冲区
     */
    @Override
    public void send(byte[] bytes, int offset, int size) {
        try {
            // The put does not wait, since the queue has no capacity limit. The segment is written
            // later by the writer task, in send order.
            writeQueue.put(new ByteSegment(bytes, offset, size));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建套接字
     */
    protected void openSocket(Context context) throws Exception {
        // A new socket is created on every call, replacing the field. The method is protected, so
        // subclasses can change how the socket is created and connected.
        socket = new Socket();
        SocketAddress isa = new InetSocketAddress(host, port);
        socket.setReceiveBufferSize(receiveBufferSize);
        socket.connect(isa, connectTimeout);
    }

    @Override
    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

}
