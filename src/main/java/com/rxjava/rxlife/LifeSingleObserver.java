/*
 * Scope wrapper for a Single. onSubscribe records it in the scope once, and whichever of onSuccess
 * or onError comes first passes end() and reaches the observer.
 */
package com.rxjava.rxlife;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

final class LifeSingleObserver<T> extends LifeDisposable implements SingleObserver<T> {

    private final SingleObserver<? super T> downstream;

    LifeSingleObserver(SingleObserver<? super T> downstream, LifeScope scope) {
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
            // An error that arrives after the stream has ended is handed to RxJavaPlugins.onError.
            RxJavaPlugins.onError(e);
        }
    }
}
