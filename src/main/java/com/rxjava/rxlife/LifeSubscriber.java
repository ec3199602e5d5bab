/*
 * Holds the upstream Subscription in itself. onSubscribe sets it once, records this wrapper in the
 * scope and hands it to the downstream, so requests and cancels from below pass through it. The
 * first terminal signal swaps in CANCELLED and calls scope.dispose(), while dispose() or cancel()
 * cancel the upstream instead.
 */
package com.rxjava.rxlife;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Subscriber bound to a LifeScope: recorded in the scope on subscribe, cancelled when the scope
 * ends, and reported to the scope when the stream terminates.
 */
class LifeSubscriber<T> extends AtomicReference<Subscription> implements FlowableSubscriber<T>, Subscription, Disposable {

    private final Subscriber<? super T> downstream;
    private final LifeScope scope;

    LifeSubscriber(Subscriber<? super T> downstream, LifeScope scope) {
        this.downstream = downstream;
        this.scope = scope;
    }

    @Override
    public void onSubscribe(Subscription s) {
        // setOnce refuses a second Subscription. The upstream is stored before
        // downstream.onSubscribe so that a request made inside that call reaches it.
        if (SubscriptionHelper.setOnce(this, s)) {
            scope.add(this);
            downstream.onSubscribe(this);
        }
    }

    @Override
    public void onNext(T t) {
        if (!isDisposed()) {
            downstream.onNext(t);
        }
    }

    @Override
    public void onError(Throwable t) {
        if (end()) {
            downstream.onError(t);
        } else {
            RxJavaPlugins.onError(t);
        }
    }

    @Override
    public void onComplete() {
        if (end()) {
            downstream.onComplete();
        }
    }

    private boolean end() {
        // The upstream has already terminated, so it is swapped out without being cancelled.
        if (getAndSet(SubscriptionHelper.CANCELLED) == SubscriptionHelper.CANCELLED) {
            return false;
        }
        scope.dispose();
        return true;
    }

    /**
     * A request goes to the stored Subscription; after a cancel that is CANCELLED, and the request
     * is ignored.
     */
    @Override
    public void request(long n) {
        get().request(n);
    }

    @Override
    public void cancel() {
        dispose();
    }

    @Override
    public void dispose() {
        SubscriptionHelper.cancel(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == SubscriptionHelper.CANCELLED;
    }
}
