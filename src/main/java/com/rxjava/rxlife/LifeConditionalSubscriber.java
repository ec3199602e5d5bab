package com.rxjava.rxlife;

import io.reactivex.internal.fuseable.ConditionalSubscriber;

/**
 * LifeSubscriber that keeps the conditional fast path: tryOnNext asks the downstream while the
 * stream is live.
 */
final class LifeConditionalSubscriber<T> extends LifeSubscriber<T> implements ConditionalSubscriber<T> {

    private final ConditionalSubscriber<? super T> downstream;

    LifeConditionalSubscriber(ConditionalSubscriber<? super T> downstream, LifeScope scope) {
        super(downstream, scope);
        this.downstream = downstream;
    }

    @Override
    public boolean tryOnNext(T t) {
        return !isDisposed() && downstream.tryOnNext(t);
    }
}
