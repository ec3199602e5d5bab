/*
 * Lifecycle-bound wrapper for a Single, returned by LifeConverter.apply(Single). The subscribe
 * overloads turn lambdas into standard RxJava observers and pass them to observe, returning that
 * observer as the Disposable. observe runs the RxJavaPlugins subscribe hook, then observeWith
 * optionally moves delivery to the main thread, adds onTerminateDetach, and subscribes a
 * LifeSingleObserver that wraps the caller's observer with the scope.
 */
package com.rxjava.rxlife;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.plugins.RxJavaPlugins;

public class LifeSingle<T> extends LifeBase<SingleObserver<? super T>> {
    private Single<T> source;

    LifeSingle(Single<T> source, LifeScope scope,boolean observeOnMain) {
        super(scope,observeOnMain);
        this.source = source;
    }


    @Override
    public final Disposable subscribe() {
        // Success values are ignored; an error goes to ON_ERROR_MISSING, which reports it through
        // RxJavaPlugins.onError.
        return subscribe(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING);
    }

    public final Disposable subscribe(Consumer<? super T> onSuccess) {
        return subscribe(onSuccess, Functions.ON_ERROR_MISSING);
    }

    public final Disposable subscribe(BiConsumer<? super T, ? super Throwable> onCallback) {
        ObjectHelper.requireNonNull(onCallback, "onCallback is null");
        // The callback receives (value, null) on success or (null, error) on failure.
        BiConsumerSingleObserver observer = new BiConsumerSingleObserver(onCallback);
        observe(observer);
        return observer;
    }

    public final Disposable subscribe(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        ObjectHelper.requireNonNull(onSuccess, "onSuccess is null");
        ObjectHelper.requireNonNull(onError, "onError is null");
        ConsumerSingleObserver observer = new ConsumerSingleObserver(onSuccess, onError);
        observe(observer);
        return observer;
    }

    @Override
    public final void observe(SingleObserver<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        // The hook may replace the observer; a null replacement is rejected on the next line.
        SingleObserver pluginObserver = RxJavaPlugins.onSubscribe(this.source, observer);
        ObjectHelper.requireNonNull(pluginObserver, "The RxJavaPlugins.onSubscribe hook returned a null SingleObserver. Please check the handler provided to RxJavaPlugins.setOnSingleSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");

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

    private void observeWith(SingleObserver<? super T> observer) {
        Single<T> temp = this.source;
        // Only when observeOnMain is set does the main-thread scheduler enter the chain.
        if (observeOnMain) {
            temp = temp.observeOn(AndroidSchedulers.mainThread());
        }
        // onTerminateDetach drops the upstream and downstream references after termination or
        // disposal; the scope goes to LifeSingleObserver.
        temp.onTerminateDetach().subscribe(new LifeSingleObserver<T>(observer, scope));
    }


}
