/*
 * Binds a Flowable to the scope. observe() runs the subscriber through the RxJavaPlugins hook and
 * turns failures into a NullPointerException. observeWith() optionally observes on the main
 * thread, adds onTerminateDetach and subscribes a LifeSubscriber or LifeConditionalSubscriber tied
 * to the scope. subscribe() uses a subscriber that requests everything and ignores the items.
 */
package com.rxjava.rxlife;

import org.reactivestreams.Subscriber;

import io.reactivex.Flowable;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Flowable<T> bound to a LifeScope, built like LifeSingle.
 */
public class LifeFlowable<T> extends LifeBase<Subscriber<? super T>> {
    private Flowable<T> source;

    LifeFlowable(Flowable<T> source, LifeScope scope, boolean observeOnMain) {
        super(scope, observeOnMain);
        this.source = source;
    }

    @Override
    public final Disposable subscribe() {
        // RequestMax asks the upstream for Long.MAX_VALUE items on subscribe, so there is no
        // backpressure. ON_ERROR_MISSING sends errors to RxJavaPlugins.
        LambdaSubscriber<T> observer = new LambdaSubscriber<>(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING,
                Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
        observe(observer);
        return observer;
    }

    @Override
    public final void observe(Subscriber<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        Subscriber<? super T> pluginObserver = RxJavaPlugins.onSubscribe(this.source, observer);
        ObjectHelper.requireNonNull(pluginObserver, "The RxJavaPlugins.onSubscribe hook returned a null observer");

        try {
            observeWith(pluginObserver);
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(e);
            throw npe;
        }
    }

    private void observeWith(Subscriber<? super T> observer) {
        Flowable<T> temp = this.source;
        if (observeOnMain) {
            // observeOn sits upstream of onTerminateDetach and the scope wrapper, so the wrapper
            // and the subscriber get their signals on the main thread.
            temp = temp.observeOn(AndroidSchedulers.mainThread());
        }
        // A ConditionalSubscriber gets the conditional wrapper, as in ParallelLifeFlowable.
        if (observer instanceof ConditionalSubscriber) {
            temp.onTerminateDetach().subscribe(new LifeConditionalSubscriber<T>((ConditionalSubscriber<? super T>) observer, scope));
        } else {
            temp.onTerminateDetach().subscribe(new LifeSubscriber<T>(observer, scope));
        }
    }
}
