package com.dralarex.shadowsocks.operator;

/**
 * How the proxy processes report to the service: a message with Constants.ERROR_HEAD,
 * SSW_EXP_HEAD or ERROR_RETRY, or a new state.
 */
public interface SsCallback {

    void changeProcess(String msg);

    void changeState(int state);
}
