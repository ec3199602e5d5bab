/*
 * Subscribes a Completable through a LifeCompletableObserver tied to the scope. observe() passes
 * the observer through the RxJavaPlugins hook. observeWith() then optionally moves signals to the
 * main thread, adds onTerminateDetach and wraps the observer. subscribe() does the same with a
 * no-op observer and returns that observer as the Disposable.
 */
package com.rxjava.rxlife;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.observers.EmptyCompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Completable bound to a LifeScope, built like LifeSingle.
 */
public class LifeCompletable extends LifeBase<CompletableObserver> {
    private Completable source;

    LifeCompletable(Completable source, LifeScope scope, boolean observeOnMain) {
        super(scope, observeOnMain);
        this.source = source;
    }

    @Override
    public final Disposable subscribe() {
        // Completion is ignored, and since there is no handler, an error goes to
        // RxJavaPlugins.onError.
        EmptyCompletableObserver observer = new EmptyCompletableObserver();
        observe(observer);
        return observer;
    }

    @Override
    public final void observe(CompletableObserver observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        CompletableObserver pluginObserver = RxJavaPlugins.onSubscribe(this.source, observer);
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

    private void observeWith(CompletableObserver observer) {
        Completable temp = this.source;
        if (observeOnMain) {
            temp = temp.observeOn(AndroidSchedulers.mainThread());
        }
        // onTerminateDetach drops the links between source and observer once the stream ends or is
        // disposed, so a finished stream does not keep the observer reachable.
        temp.onTerminateDetach().subscribe(new LifeCompletableObserver(observer, scope));
    }
}
