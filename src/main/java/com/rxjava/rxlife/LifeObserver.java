/*
 * Scope wrapper for an Observable. Items pass while the stream is live, and the first onError or
 * onComplete ends it through end(), so the scope learns of it and the observer gets a single
 * terminal signal.
 */
package com.rxjava.rxlife;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

final class LifeObserver<T> extends LifeDisposable implements Observer<T> {

    private final Observer<? super T> downstream;

    LifeObserver(Observer<? super T> downstream, LifeScope scope) {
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
    public void onNext(T t) {
        // This only checks the state and does not end the stream, so after dispose the items stop
        // without any terminal signal.
        if (!isDisposed()) {
            downstream.onNext(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (end()) {
            downstream.onError(e);
        } else {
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
