package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.disposables.Disposable;

/**
 * A scope shared by every stream of one converter: add records each stream and hooks the scope's
 * end on the main thread; dispose (one stream ended) unhooks it only once no live stream remains.
 */
abstract class BaseScope implements LifeScope {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Set<Disposable> disposables = new HashSet<>();

    @Override
    public void add(Disposable disposable) {
        synchronized (disposables) {
            disposables.add(disposable);
        }
        runOnMain(() -> onAdd(disposable));
    }

    @Override
    public void dispose() {
        runOnMain(() -> {
            synchronized (disposables) {
                disposables.removeIf(Disposable::isDisposed);
                if (!disposables.isEmpty()) {
                    return;
                }
            }
            unhook();
        });
    }

    /**
     * The scope's end: every recorded stream is disposed.
     */
    void disposeAll() {
        List<Disposable> list;
        synchronized (disposables) {
            list = new ArrayList<>(disposables);
            disposables.clear();
        }
        for (Disposable d : list) {
            d.dispose();
        }
    }

    /**
     * On the main thread: hooks the scope's end, or disposes the stream when the end has passed.
     */
    abstract void onAdd(Disposable disposable);

    /**
     * On the main thread: removes the hook.
     */
    abstract void unhook();

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
