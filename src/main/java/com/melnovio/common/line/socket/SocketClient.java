/*
 * TCP client that runs all blocking work on an ExecutorService given through setExecutor, which
 * must be set before connect. connect submits a task that opens the socket through the overridable
 * openSocket and then runs receiveLoop. receiveLoop reports onConnected, starts a writer task and
 * passes each read to the listener. send only enqueues chunks, and the writer task takes them from
 * the shared queue and writes them in order. close or a read error calls disconnect, which closes
 * the streams and socket on the executor and cancels both tasks.
 */
package com.melnovio.common.line.socket;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * tcp客户端 socket
 * 
 */
public class SocketClient implements SocketConnection {

  protected String tag = this.getClass().getSimpleName();
  /**
   * One buffer is reused for every read, so onReceive gets the same array each time and a listener
   * must copy any bytes it keeps.
   */
  protected final int readBufferSize = 3000;
  protected String host;
  protected int port;
  /**
   * Connect timeout in milliseconds for socket.connect; SslSocketClient uses it as the read
   * timeout instead.
   */
  protected int timeout = 3000;
  protected Socket socket;
  protected InputStream inputStream;
  protected OutputStream outputStream;
  protected SocketListener listener;
  /**
   * 2097152 bytes (2 MiB) requested as the socket receive buffer.
   */
  protected final int receiveBufferSize = 2097152;

  /**
   * Checked once after onConnected; when true, the task returns without starting the writer or
   * reading.
   */
  private boolean stopped;
  private ExecutorService executor = null;

  /**
   * Unbounded queue shared by send and the writer task; it is cleared when the writer stops.
   */
  private LinkedBlockingQueue<DataChunk> sendQueue = new LinkedBlockingQueue<DataChunk>();
  private Future connectFuture; // connect socket
  private Future writeFuture;


  public SocketClient(String host, int port, int timeout) {
    this(host, port, timeout, null);
  }

  public SocketClient(String host, int port, int timeout, SocketListener listener) {
    this.listener = listener;
    this.timeout = timeout;
    this.host = host;
    this.port = port;
  }

  /**
   * Runs on the connect task after the socket is open. The streams are fetched before the writer
   * starts because the writer uses outputStream. A read of -1 (end of stream) returns quietly,
   * while any exception closes the connection and goes to onError.
   */
  private void receiveLoop() {

    try {
      outputStream = socket.getOutputStream();
      inputStream = socket.getInputStream();

      if (listener != null)
        listener.onConnected();

      if (stopped)
        return;

      startWriter();

      byte[] buffer = new byte[readBufferSize];
      while (true) {
        int readedBytes = inputStream.read(buffer, 0, readBufferSize);
        if (readedBytes == -1)
          return;
        if (listener != null)
          listener.onReceive(buffer, 0, readedBytes);
      }

    } catch (Exception e) {
      disconnect();
      if (listener != null)
        listener.onError(e);
    }
  }

  /**
   * starts the writer task that drains the send queue into the socket
   */
  private void startWriter() {

    // A new writer starts only if none exists or the previous one has finished or been cancelled,
    // so at most one drains the queue.
    if (writeFuture == null || writeFuture.isDone()) {

      writeFuture = executor.submit(new Runnable() {

        @Override
        public void run() {
          try {
            while (true) {
              // Blocks until a chunk is queued; cancelling writeFuture interrupts this wait and
              // ends the loop.
              DataChunk chunk = sendQueue.take();
              if (chunk == null)
                break;

              outputStream.write(chunk.data, chunk.offset, chunk.length);
              if (listener != null)
                listener.onWrite(chunk.data);
            }
          } catch (InterruptedException | IOException e) {

          }

          // Chunks still queued when the writer stops are discarded.
          sendQueue.clear();
        }
      });

    }
  }

  /**
   * connect to host
   */
  @Override
  public void connect(final Context context) {
	  
	// Without an executor nothing is submitted and no listener callback fires.
	if(isExecutorMissing()){
		return ;
	} 
    
    LogUtils.d("connect start !!!!");
    
    // 连接提交
    connectFuture = executor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          // open socket
          openSocket(context);
          LogUtils.d("run isConnect => " + socket.isConnected() + " | isClosed =>" + socket.isClosed());
          // A socket left unconnected or closed by openSocket becomes a SocketException that
          // reaches onError.
          if (!socket.isConnected() || socket.isClosed()) {
            LogUtils.i(tag, "socket connect error");
            throw new SocketException("not connect");
          }
          receiveLoop();
         
        } catch (Exception e) {
          if (listener != null)
            listener.onError(e);
        }

      }
    });
  }

  /**
   * Closes input, output and socket in that order as a separate executor task, each in its own try
   * so one failure does not skip the rest. That task may run after this method returns. The writer
   * and connect tasks are then cancelled with interruption.
   */
  private void disconnect() {
    
    if(isExecutorMissing())return ;
    
    executor.execute(new Runnable() {
      @Override
      public void run() {
        
        try {
          if (inputStream != null)
            inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        try {
          if (outputStream != null)
            outputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          if (socket != null)
            socket.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    if (writeFuture != null)
      writeFuture.cancel(true);

    if (connectFuture != null)
      connectFuture.cancel(true);

  }

  private boolean isExecutorMissing() {
    if (executor == null) {
    	LogUtils.w(tag, "esSocket not setting");
    	return true ;
    }
    return false ;
  }

  /**
   * send data
   */
  @Override
  public void send(final byte[] data) {
    // data must not be null; the whole array is queued.
    send(data, 0, data.length);
  }

  /**
   * 
   * @param data
   * @param offset
   * @param length
   */
  @Override
  public void send(byte[] data, int offset, int length) {

    try {
      // Never blocks the caller; the chunk goes out only once a writer is running after a
      // connection.
      sendQueue.put(new DataChunk(data, offset, length));
    } catch (InterruptedException wontHappen) {
      // unbounded queue, so put() does not wait
    }
  }

  /**
   * open socket
   */
  protected void openSocket(Context context) throws Exception {
    socket = new Socket();
    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
    // The receive buffer is set before connecting so it applies to the new connection.
    socket.setReceiveBufferSize(receiveBufferSize);
    socket.connect(socketAddress, timeout);
  }

  /**
   * close socket
   */
  @Override
  public void close() {
    disconnect();

    if (listener != null) {
      listener.onClose();
      // Cleared after onClose, so callbacks that run later reach no listener.
      listener = null;
    }
  }

  @Override
  public boolean isClosed() {
    // Returns false when no socket has been opened yet.
    return (socket != null) ? socket.isClosed() : false;
  }

  /**
   * setListener
   */
  @Override
  public void setListener(SocketListener listener) {
    this.listener = listener;
  }

  /**
   * Needed by both connect and disconnect; without it, close only calls onClose and leaves the
   * socket open.
   */
  public void setExecutor(ExecutorService executor){
    this.executor = executor ;
  }
  public void setStopped(boolean stopped){
    this.stopped = stopped ;
  }
}
