/*
 * Binds streams to one event of a Lifecycle. onAdd() registers this observer unless the lifecycle
 * is already destroyed, and onStateChanged() disposes every recorded stream and unhooks when the
 * chosen event arrives. BaseScope calls unhook() once no live stream remains.
 */
package com.rxjava.rxlife;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.Disposable;

/**
 * Ends its streams when the lifecycle reaches the given event.
 */
public final class LifecycleScope extends BaseScope implements LifecycleEventObserver {

    private final Lifecycle lifecycle;
    private final Lifecycle.Event event;

    private LifecycleScope(Lifecycle lifecycle, Lifecycle.Event event) {
        this.lifecycle = lifecycle;
        this.event = event;
    }

    static LifecycleScope from(LifecycleOwner owner, Lifecycle.Event event) {
        return new LifecycleScope(owner.getLifecycle(), event);
    }

    @Override
    void onAdd(Disposable disposable) {
        // A destroyed lifecycle sends no more events, so the stream ends at once.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            disposable.dispose();
        } else {
            // Lifecycle.addObserver ignores an observer that is already registered, so adding more
            // streams does not register the scope again.
            lifecycle.addObserver(this);
        }
    }

    @Override
    void unhook() {
        lifecycle.removeObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event e) {
        // Other events are ignored; after the chosen event, a later add() registers the scope
        // again.
        if (e == event) {
            disposeAll();
            unhook();
        }
    }
}
