package com.melnovio.common.line.socket;

/**
 * connect listener
 * 
 */
public interface SocketListener {

  /**
   * connection connected
   */
  void onConnected();

  /**
   * receive data
   * 
   * @param data
   */
  void onReceive(byte[] data, int offset, int size);

  /**
   * connection error
   */
  void onError(Throwable error);

  /**
   * connection closed
   */
  void onClose();

  /**
   * send data
   * 
   * @param data
   */
  void onWrite(byte[] data);

}
