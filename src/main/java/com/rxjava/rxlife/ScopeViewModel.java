/*
 * AndroidViewModel that acts as a LifeScope. add puts each Disposable into a CompositeDisposable
 * created on the first add, and onCleared disposes that collection when the ViewModel is cleared.
 */
package com.rxjava.rxlife;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ScopeViewModel extends AndroidViewModel implements LifeScope {

    private CompositeDisposable disposables;

    public ScopeViewModel(@NonNull Application application) {
        super(application);
    }

    private void addDisposable(Disposable d) {
        // Created lazily, so a ViewModel that never received a Disposable allocates nothing, and
        // disposeAll returns early.
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(d);
    }

    private void disposeAll() {
        if (disposables == null) {
            return;
        }
        disposables.dispose();
    }


    @Override
    public void add(Disposable disposable) {
        addDisposable(disposable);
    }

    @Override
    public void dispose() {

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposeAll();
    }
}
