/*
 * Scope wrapper for a Maybe. The first of onSuccess, onError or onComplete ends the stream through
 * end() and reaches the observer; a later success or completion, or one after dispose, is dropped.
 */
package com.rxjava.rxlife;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

final class LifeMaybeObserver<T> extends LifeDisposable implements MaybeObserver<T> {

    private final MaybeObserver<? super T> downstream;

    LifeMaybeObserver(MaybeObserver<? super T> downstream, LifeScope scope) {
        super(scope);
        this.downstream = downstream;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (start(d)) {
            downstream.onSubscribe(this);
        }
    }

    @Override
    public void onSuccess(T t) {
        if (end()) {
            downstream.onSuccess(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (end()) {
            downstream.onError(e);
        } else {
            // A late error is not lost but sent to the global RxJavaPlugins handler.
            RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onComplete() {
        if (end()) {
            downstream.onComplete();
        }
    }
}
