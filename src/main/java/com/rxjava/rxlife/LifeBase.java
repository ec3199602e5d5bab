/*
 * Shared base for the Life wrappers: it holds the scope and the main-thread flag, and attach
 * subscribes through observe and returns the same observer so callers keep its concrete type.
 */
package com.rxjava.rxlife;

import io.reactivex.disposables.Disposable;

abstract class LifeBase<E> {
    LifeScope scope;
    boolean observeOnMain;
    LifeBase(LifeScope scope,boolean observeOnMain) {
        this.scope = scope;
        this.observeOnMain = observeOnMain;
    }

    /**
     * 用指定的观察者订阅，并返回该观察者
     */
    public <O extends E > O attach(O observer) {
        observe(observer);
        return observer;
    }


    public abstract Disposable subscribe();

    /**
     * 用指定的观察者订阅
     */
    public abstract void observe(E observer);


}
