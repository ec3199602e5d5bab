package com.melnovio.common.api.base;

/**
 * Envelope of every API reply: code 0 is success, anything else is a server-side failure with msg.
 */
public class BaseResponse {
    public int code;
    public String msg;
}
