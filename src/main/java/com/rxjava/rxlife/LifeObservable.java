/*
 * Binds an Observable to the scope. observe() runs the observer through the RxJavaPlugins hook and
 * turns failures into a NullPointerException. observeWith() optionally observes on the main
 * thread, adds onTerminateDetach and subscribes a LifeObserver tied to the scope. subscribe() does
 * this with a no-op observer.
 */
package com.rxjava.rxlife;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Observable<T> bound to a LifeScope, built like LifeSingle.
 */
public class LifeObservable<T> extends LifeBase<Observer<? super T>> {
    private Observable<T> source;

    LifeObservable(Observable<T> source, LifeScope scope, boolean observeOnMain) {
        super(scope, observeOnMain);
        this.source = source;
    }

    @Override
    public final Disposable subscribe() {
        // The onNext, onComplete and onSubscribe consumers are empty; only an error is acted on,
        // and it goes to RxJavaPlugins.
        LambdaObserver<T> observer = new LambdaObserver<>(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING,
                Functions.EMPTY_ACTION, Functions.emptyConsumer());
        observe(observer);
        return observer;
    }

    @Override
    public final void observe(Observer<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        Observer<? super T> pluginObserver = RxJavaPlugins.onSubscribe(this.source, observer);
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

    private void observeWith(Observer<? super T> observer) {
        Observable<T> temp = this.source;
        if (observeOnMain) {
            temp = temp.observeOn(AndroidSchedulers.mainThread());
        }
        // onTerminateDetach releases the observer once the stream ends or is disposed, so the
        // observer does not outlive the stream through the source.
        temp.onTerminateDetach().subscribe(new LifeObserver<T>(observer, scope));
    }
}
