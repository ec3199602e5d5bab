/*
 * Base SocketListener whose callbacks only write log lines under the tag given to the constructor.
 * Subclasses override the callbacks they need and can call super to keep the logging.
 */
package com.melnovio.common.line.socket;

import com.tordevio.core.log.LogUtils;

/**
 * Socket 监听者
 * 
 */
public abstract class AbstractSocketListener implements SocketListener {
  
  String tag = "AbsSocketListener";

  public AbstractSocketListener(String tag) {
    this.tag = tag;
  }

  @Override
  public void onReceive(byte[] data, int offset, int length) {
    LogUtils.i(tag, "recv data length = " + data.toString() + " offset => " + offset + " | szie = " + length);
  }

  @Override
  public void onClose() {
    LogUtils.d(tag, "connClose = ");
  }

  @Override
  public void onWrite(byte[] data) {
    LogUtils.d(tag, "writeSuccess = " + data.toString());
  }

  @Override
  public void onConnected() {
    LogUtils.d(tag, "connSuccess = ");
  }

  @Override
  public void onError(Throwable error) {
    // InterruptedException is logged at debug level and every other error as a warning.
    if (error instanceof InterruptedException)
      LogUtils.d(tag, "InterruptedException ");
    else
      LogUtils.w(tag, "connFaild = " + error);
  }
}
