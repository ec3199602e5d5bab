package com.melnovio.common.api.error;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.AdApi;

import java.io.IOException;

import rxhttp.wrapper.exception.HttpStatusCodeException;

/**
 * Shared bodies of ErrorConsumer: turns a Throwable into an ErrorWrapper and hands it on.
 */
public class ErrorDispatcher {

    public static void dispatchNext(ErrorConsumer consumer, Object result) {
        LogUtils.i(consumer, "onNext => " + result);
    }

    /**
     * The server's own code and msg, an HTTP status, or -1 for a network failure; anything else is a
     * client error with code -2.
     */
    public static void dispatchError(ErrorConsumer consumer, Throwable throwable) {
        ErrorWrapper wrapper;
        if (throwable instanceof AdApi.ApiException) {
            AdApi.ApiException e = (AdApi.ApiException) throwable;
            wrapper = new ErrorWrapper(e.code, e.getMessage(), e);
        } else if (throwable instanceof HttpStatusCodeException) {
            wrapper = new ErrorWrapper(((HttpStatusCodeException) throwable).getStatusCode(), "server error " + throwable.getMessage(), throwable);
        } else if (throwable instanceof IOException) {
            wrapper = new ErrorWrapper(-1, "network error: " + throwable.getMessage(), throwable);
        } else {
            wrapper = new ErrorWrapper(-2, String.valueOf(throwable.getMessage()), throwable);
        }
        LogUtils.w(consumer, "onError => " + wrapper);
        consumer.accept(wrapper);
    }
}
