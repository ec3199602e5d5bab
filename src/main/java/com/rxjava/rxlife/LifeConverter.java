/*
 * Implements all six RxJava converter interfaces, so one object from Life can go to as() on
 * Observable, Flowable, ParallelFlowable, Maybe, Single or Completable.
 */
package com.rxjava.rxlife;

import io.reactivex.CompletableConverter;
import io.reactivex.FlowableConverter;
import io.reactivex.MaybeConverter;
import io.reactivex.ObservableConverter;
import io.reactivex.SingleConverter;
import io.reactivex.parallel.ParallelFlowableConverter;

public interface LifeConverter<T>
        extends ObservableConverter<T, LifeObservable<T>>,
        FlowableConverter<T, LifeFlowable<T>>,
        ParallelFlowableConverter<T, ParallelLifeFlowable<T>>,
        MaybeConverter<T, LifeMaybe<T>>,
        SingleConverter<T, LifeSingle<T>>,
        CompletableConverter<LifeCompletable> {
}
