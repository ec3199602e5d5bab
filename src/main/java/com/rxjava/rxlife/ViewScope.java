package com.rxjava.rxlife;

import android.view.View;

import io.reactivex.disposables.Disposable;

/**
 * Ends its streams when the view is detached from its window. With cancelOnDetachedView, a stream
 * added while the view is not attached ends at once.
 */
public final class ViewScope extends BaseScope implements View.OnAttachStateChangeListener {

    private final View view;
    private final boolean cancelOnDetachedView;
    private boolean listening;

    private ViewScope(View view, boolean cancelOnDetachedView) {
        this.view = view;
        this.cancelOnDetachedView = cancelOnDetachedView;
    }

    static ViewScope from(View view, boolean cancelOnDetachedView) {
        return new ViewScope(view, cancelOnDetachedView);
    }

    @Override
    void onAdd(Disposable disposable) {
        if (cancelOnDetachedView && !view.isAttachedToWindow()) {
            disposable.dispose();
        } else if (!listening) {
            // addOnAttachStateChangeListener keeps duplicates, so the scope registers once.
            view.addOnAttachStateChangeListener(this);
            listening = true;
        }
    }

    @Override
    void unhook() {
        view.removeOnAttachStateChangeListener(this);
        listening = false;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Attaching starts nothing: streams run from their subscription.
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        disposeAll();
        unhook();
    }
}
