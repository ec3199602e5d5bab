package com.melnovio.common.line.socket;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * Socket connection
 * 
 */
public interface SocketConnection {

  /**
   * @param context
   */
  void connect(Context context);

  /**
   * set socket listener callback
   * 
   * @param listener
   */
  void setListener(SocketListener listener);
  /**
   * set executor used for socket tasks
   * 
   */
  void setExecutor(ExecutorService executor);

  /**
   * send data
   * 
   * @param data
   */
  void send(byte[] data);

  /**
   * send data
   * 
   * @param data
   * @param offset
   * @param length
   */
  void send(byte[] data, int offset, int length);

  /**
   * close connection
   */
  void close();

  /**
   * SocketClient answers false before any socket exists.
   */
  boolean isClosed();
}
