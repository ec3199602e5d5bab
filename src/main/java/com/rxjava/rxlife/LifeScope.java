/*
 * Holder given to every Life wrapper, with add for Disposables and dispose.
 */
package com.rxjava.rxlife;

import io.reactivex.disposables.Disposable;

public interface LifeScope {

    void dispose();

    void add(Disposable disposable);

}
