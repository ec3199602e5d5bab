/*
 * Sits between a Completable and its observer. It records itself in the scope on subscribe and
 * lets at most one terminal signal through.
 */
package com.rxjava.rxlife;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

final class LifeCompletableObserver extends LifeDisposable implements CompletableObserver {

    private final CompletableObserver downstream;

    LifeCompletableObserver(CompletableObserver downstream, LifeScope scope) {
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
    public void onError(Throwable e) {
        if (end()) {
            downstream.onError(e);
        } else {
            // The stream has already ended or was disposed, so the error goes to the global
            // handler instead of being lost.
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
