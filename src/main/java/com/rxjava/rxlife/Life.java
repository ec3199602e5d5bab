/*
 * Static factories for LifeConverter, the object passed to RxJava's as() operator to get a
 * lifecycle-bound wrapper. Every public overload reduces to the private bindScope(scope,
 * observeOnMain). Lifecycle overloads build the scope with LifecycleScope.from(owner, event),
 * using ON_DESTROY by default. View overloads use ViewScope.from(view, cancelOnDetachedView),
 * passing false when the flag is omitted. Scope overloads take the caller's LifeScope. The OnMain
 * variants set observeOnMain to true, which the wrappers use to deliver results on the Android
 * main thread.
 */
package com.rxjava.rxlife;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.parallel.ParallelFlowable;

public final class Life {

    /**
     * Activity、Fragment调用此方法，会在Lifecycle.Event.ON_DESTROY时解绑
     * 此重载方法不切换到主线程
     * @param owner Fragment、FragmentActivity等实现了LifecycleOwner接口的
     */
    public static <T> LifeConverter<T> bindLifecycle(LifecycleOwner owner) {
        // Same as bindLifecycle(owner, ON_DESTROY) with observeOnMain false.
        return bindLifecycle(owner, Lifecycle.Event.ON_DESTROY,false);
    }

    /**
     * 功能同{@link #bindLifecycle(LifecycleOwner)}，区别是可在指定时机解绑
     * 此重载方法不切换到主线程
     * @param owner Fragment、FragmentActivity等实现了LifecycleOwner接口的
     * @param event 指定解绑时机
     */
    public static <T> LifeConverter<T> bindLifecycle(LifecycleOwner owner,
                                                     Lifecycle.Event event) {
        return bindLifecycle(owner, event,false);
    }


    /**
     * Activity、Fragment调用此方法，会在Lifecycle.Event.ON_DESTROY时解绑
     * 此重载方法切换到主线程
     * @param owner Fragment、FragmentActivity等实现了LifecycleOwner接口的
     */
    public static <T> LifeConverter<T> bindLifecycleOnMain(LifecycleOwner owner) {
        return bindLifecycle(owner, Lifecycle.Event.ON_DESTROY,true);
    }

    /**
     * 功能同{@link #bindLifecycle(LifecycleOwner)}，区别是可在指定时机解绑
     * 此重载方法切换到主线程
     * @param owner Fragment、FragmentActivity等实现了LifecycleOwner接口的
     * @param event 指定解绑时机
     */
    public static <T> LifeConverter<T> bindLifecycleOnMain(LifecycleOwner owner,
                                                           Lifecycle.Event event) {
        return bindLifecycle(owner, event,true);
    }


    private static <T> LifeConverter<T> bindLifecycle(LifecycleOwner owner,
                                                      Lifecycle.Event event,boolean observeOnMain) {
        // A new LifecycleScope is built on every call, so two converters for the same owner have
        // separate scopes.
        LifeScope scope = LifecycleScope.from(owner, event);
        return bindScope(scope,observeOnMain);
    }

    /** ==================================================以下是绑定View、关联View**/

    /**
     * 绑定View
     * 此重载方法切换到主线程
     * @param view 绑定的View
     */
    public static <T> LifeConverter<T> bindViewOnMain(View view) {
        // The false here is cancelOnDetachedView; use the two-argument overload to set it.
        return bindScope(ViewScope.from(view,false),true);
    }

    /**
     * 绑定View
     * 此重载方法不切换到主线程
     * @param view 绑定的View
     */
    public static <T> LifeConverter<T> bindView(View view) {
        return bindScope(ViewScope.from(view,false),false);
    }

    /**
     * 绑定View
     * 此重载方法切换到主线程
     * @param view 绑定的View
     */
    public static <T> LifeConverter<T> bindViewOnMain(View view,boolean cancelOnDetachedView) {
        // cancelOnDetachedView is passed unchanged to ViewScope.from; only the threading flag
        // differs from bindView.
        return bindScope(ViewScope.from(view,cancelOnDetachedView),true);
    }

    /**
     * 绑定View
     * 此重载方法不切换到主线程
     * @param view 绑定的View
     */
    public static <T> LifeConverter<T> bindView(View view,boolean cancelOnDetachedView) {
        return bindScope(ViewScope.from(view,cancelOnDetachedView),false);
    }




    /**
     * 此重载方法切换到主线程
     * 绑定自定义的LifeScope
     */
    public static <T> LifeConverter<T> bindScopeOnMain(LifeScope scope) {
        return bindScope(scope,true);
    }

    /**
     * 此重载方法不切换到主线程
     * 绑定自定义的LifeScope
     */
    public static <T> LifeConverter<T> bindScope(LifeScope scope) {
        return bindScope(scope,false);
    }

    /**
     * Each wrapper gets observeOnMain unchanged, together with the same scope instance.
     */
    private static <T> LifeConverter<T> bindScope(LifeScope scope,boolean observeOnMain){

        // Java picks the apply overload from the static type of the upstream; for example,
        // Single.as(converter) calls apply(Single) and gets a LifeSingle. Every wrapper made from
        // this converter shares the captured scope.
        return new LifeConverter<T>() {

            @Override
            public LifeObservable<T> apply(Observable<T> upstream) {
                return new LifeObservable<>(upstream, scope,observeOnMain);
            }

            @Override
            public LifeFlowable<T> apply(Flowable<T> upstream) {
                return new LifeFlowable<>(upstream, scope,observeOnMain);
            }

            @Override
            public ParallelLifeFlowable<T> apply(ParallelFlowable<T> upstream) {
                return new ParallelLifeFlowable<T>(upstream, scope,observeOnMain);
            }

            @Override
            public LifeMaybe<T> apply(Maybe<T> upstream) {
                return new LifeMaybe<T>(upstream, scope,observeOnMain);
            }

            @Override
            public LifeSingle<T> apply(Single<T> upstream) {
                return new LifeSingle<>(upstream, scope,observeOnMain);
            }

            @Override
            public LifeCompletable apply(Completable upstream) {
                return new LifeCompletable(upstream, scope,observeOnMain);
            }
        };


    }


}
