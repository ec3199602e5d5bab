/*
 * Lifecycle-bound wrapper for a ParallelFlowable; unlike the other wrappers, it keeps its own
 * fields instead of extending LifeBase. subscribe first checks that there is one subscriber per
 * rail, then wraps each subscriber with the scope. It optionally moves the rails to the main
 * thread with runOn, then subscribes the wrapped array.
 */
package com.rxjava.rxlife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.subscriptions.EmptySubscription;
import io.reactivex.parallel.ParallelFlowable;
import org.reactivestreams.Subscriber;

public class ParallelLifeFlowable<T> {

    private ParallelFlowable<T> source;
    private LifeScope scope;
    private boolean observeOnMain;


    ParallelLifeFlowable(ParallelFlowable<T> source, LifeScope scope, boolean observeOnMain) {
        this.source = source;
        this.scope = scope;
        this.observeOnMain = observeOnMain;
    }


    // 订阅者数量须与并行度一致，否则向每个订阅者发送错误
    private boolean validateSubscribers(@NonNull Subscriber<?>[] subscribers) {
        // For example, with parallelism 4 and 3 subscribers, each of the 3 receives an
        // IllegalArgumentException "parallelism = 4, subscribers = 3" through onSubscribe and then
        // onError, and nothing subscribes upstream.
        int p = parallelism();
        if (subscribers.length != p) {
            IllegalArgumentException iae = new IllegalArgumentException("parallelism = " + p + ", subscribers = " + subscribers.length);
            for (Subscriber<?> s : subscribers) {
                EmptySubscription.error(iae, s);
            }
            return false;
        }
        return true;
    }

    public void subscribe(@NonNull Subscriber<? super T>[] subscribers) {
        if (!validateSubscribers(subscribers)) {
            return;
        }

        int n = subscribers.length;
        Subscriber<T>[] subscriberLifes = new Subscriber[n];
        for (int i = 0; i < n; i++) {
            Subscriber<? super T> d = subscribers[i];
            // A ConditionalSubscriber keeps its conditional form, so its tryOnNext path is
            // preserved.
            if (d instanceof ConditionalSubscriber) {
                subscriberLifes[i] = new LifeConditionalSubscriber<T>((ConditionalSubscriber<? super T>) d, scope);
            } else {
                subscriberLifes[i] = new LifeSubscriber<T>(d, scope);
            }
        }
        ParallelFlowable<T> p = source;


        if (observeOnMain) {
            // runOn puts each rail on the main thread; without the flag, the source is subscribed
            // directly.
            p = this.source.runOn(AndroidSchedulers.mainThread());
        }
        p.subscribe(subscriberLifes);
    }

    private int parallelism() {
        return source.parallelism();
    }

}
