package com.melnovio.common.api.error;

import com.tordevio.core.log.LogUtils;

import io.reactivex.functions.Consumer;

/**
 * Error argument of subscribe: a Throwable goes through ErrorDispatcher, which wraps it and hands the
 * ErrorWrapper back to accept(ErrorWrapper), then invoke. Implementers override the step they need.
 */
public interface ErrorConsumer extends Consumer<Throwable> {

    @Override
    default void accept(Throwable throwable) throws Exception {
        onError(throwable);
    }

    default void onError(Throwable throwable) throws Exception {
        ErrorDispatcher.dispatchError(this, throwable);
    }

    default void onNext(Object result) throws Exception {
        ErrorDispatcher.dispatchNext(this, result);
    }

    default void accept(ErrorWrapper error) {
        invoke(error);
    }

    default void invoke(ErrorWrapper error) {
        LogUtils.w("unhandled api error => " + error);
    }
}
