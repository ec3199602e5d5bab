package com.melnovio.common.line.socket;

/**
 * socket 测试的回调标记，TcpAvailable 持有但不调用
 */
public interface SocketCallback {
}
