package com.rxjava.rxlife;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Common part of the Life observers: holds the upstream Disposable and reports to the scope.
 */
abstract class LifeDisposable extends AtomicReference<Disposable> implements Disposable {

    private final LifeScope scope;

    LifeDisposable(LifeScope scope) {
        this.scope = scope;
    }

    /**
     * Takes the upstream once and records this stream in the scope; false when already set.
     */
    final boolean start(Disposable d) {
        if (DisposableHelper.setOnce(this, d)) {
            scope.add(this);
            return true;
        }
        return false;
    }

    /**
     * Marks the stream ended and tells the scope; false when it was disposed or ended before.
     */
    final boolean end() {
        if (getAndSet(DisposableHelper.DISPOSED) == DisposableHelper.DISPOSED) {
            return false;
        }
        scope.dispose();
        return true;
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }
}
