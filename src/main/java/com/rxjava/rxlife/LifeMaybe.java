/*
 * Binds a Maybe to the scope. observe() runs the observer through the RxJavaPlugins hook and wraps
 * failures. observeWith() optionally observes on the main thread, adds onTerminateDetach and
 * subscribes a LifeMaybeObserver tied to the scope. subscribe() does this with a no-op observer
 * and returns that observer.
 */
package com.rxjava.rxlife;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.internal.operators.maybe.MaybeCallbackObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Maybe<T> bound to a LifeScope, built like LifeSingle.
 */
public class LifeMaybe<T> extends LifeBase<MaybeObserver<? super T>> {
    private Maybe<T> source;

    LifeMaybe(Maybe<T> source, LifeScope scope, boolean observeOnMain) {
        super(scope, observeOnMain);
        this.source = source;
    }

    @Override
    public final Disposable subscribe() {
        // A value or completion is ignored and an error goes to RxJavaPlugins. Disposing the
        // returned observer disposes the scope wrapper, and the wrapper disposes the source.
        MaybeCallbackObserver<T> observer = new MaybeCallbackObserver<>(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING,
                Functions.EMPTY_ACTION);
        observe(observer);
        return observer;
    }

    @Override
    public final void observe(MaybeObserver<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        MaybeObserver<? super T> pluginObserver = RxJavaPlugins.onSubscribe(this.source, observer);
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

    private void observeWith(MaybeObserver<? super T> observer) {
        Maybe<T> temp = this.source;
        if (observeOnMain) {
            temp = temp.observeOn(AndroidSchedulers.mainThread());
        }
        // With onTerminateDetach, the observer and whatever it holds can be collected once the
        // stream ends or is disposed.
        temp.onTerminateDetach().subscribe(new LifeMaybeObserver<T>(observer, scope));
    }
}
