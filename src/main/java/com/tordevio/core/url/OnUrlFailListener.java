package com.tordevio.core.url;

/**
 * url链接错误时的处理
 */
public interface OnUrlFailListener {
    /**
     * url链接错误时回调
     */
    void onUrlFailed();
}
