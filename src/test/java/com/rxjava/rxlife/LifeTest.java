/*
 * Robolectric tests for the Life converters, which tie RxJava subscriptions to a lifecycle event,
 * a view's attachment, a LifeScope or a ScopeViewModel. One more test covers the variant that
 * moves delivery to the main thread. Each test subscribes through a converter with as(...) and
 * then checks hasObservers() on its subjects. That flag turns false once the converter has
 * disposed the subscription. Owner wraps a hand-driven LifecycleRegistry, so each test decides
 * exactly when every lifecycle event fires.
 */
package com.rxjava.rxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.MaybeSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.SingleSubject;

/** JOBS row 22: streams end with their lifecycle event, view detach or scope; OnMain delivers on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifeTest {

    /** The host's lifecycle owner, resumed. */
    private static class Owner implements LifecycleOwner {
        /**
         * The registry belongs to this owner; tests reach it directly to fire events.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        Owner() {
            // Starting at resumed lets each test step the owner forward to pause, stop or destroy.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Test
    public void bindLifecycleDisposesAtTheEvent() {
        Owner owner = new Owner();
        LifecycleRegistry registry = owner.registry;
        // One converter, so every stream shares one scope.
        LifeConverter<Object> life = Life.bindLifecycle(owner);
        PublishSubject<Object> observable = PublishSubject.create();
        // This second PublishSubject is turned into a Flowable below, so the Flowable path is
        // covered too.
        PublishSubject<Object> flowable = PublishSubject.create();
        SingleSubject<Object> single = SingleSubject.create();
        MaybeSubject<Object> maybe = MaybeSubject.create();
        CompletableSubject completable = CompletableSubject.create();
        CompletableSubject ended = CompletableSubject.create();
        observable.as(life).subscribe();
        flowable.toFlowable(io.reactivex.BackpressureStrategy.BUFFER).as(life).subscribe();
        single.as(life).subscribe();
        maybe.as(life).subscribe();
        // The completable gets its own converter from the same owner, which still ends at destroy.
        completable.as(Life.<Object>bindLifecycle(owner)).subscribe();
        ended.as(life).subscribe();
        // A stream that ends must not end the others that share its scope.
        ended.onComplete();
        // Stop does not end the streams; the checks below show that only destroy does.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertTrue(observable.hasObservers() && flowable.hasObservers() && single.hasObservers()
                && maybe.hasObservers() && completable.hasObservers());

        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        assertFalse(observable.hasObservers() || flowable.hasObservers() || single.hasObservers()
                || maybe.hasObservers() || completable.hasObservers());
        // Every observer the converters added to the registry has been removed again.
        assertEquals(0, registry.getObserverCount());
        // Subscribing after the end disposes at once.
        PublishSubject<Object> late = PublishSubject.create();
        late.as(life).subscribe();
        assertFalse(late.hasObservers());

        Owner other = new Owner();
        PublishSubject<Object> paused = PublishSubject.create();
        // An explicit event replaces the default end event, so this stream ends at pause.
        paused.as(Life.bindLifecycle(other, Lifecycle.Event.ON_PAUSE)).subscribe();
        other.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        assertFalse(paused.hasObservers());
    }

    @Test
    public void bindViewDisposesAtDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(view);
        activity.setContentView(root);
        // Idling lets the attach pass run, so the view is in a window before bindView sees it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAttachedToWindow());

        PublishSubject<Object> first = PublishSubject.create();
        PublishSubject<Object> second = PublishSubject.create();
        LifeConverter<Object> life = Life.bindView(view);
        first.as(life).subscribe();
        second.as(life).subscribe();
        // Removing the view detaches it, which disposes both streams bound through the one
        // converter.
        root.removeView(view);
        assertFalse(first.hasObservers() || second.hasObservers());

        // Detached view: with cancelOnDetachedView the stream ends at once, without it it runs.
        first.as(Life.bindView(view, true)).subscribe();
        assertFalse(first.hasObservers());
        // first still counts no observers here, so the observer seen afterwards can only come from
        // this subscription.
        first.as(Life.bindView(view, false)).subscribe();
        assertTrue(first.hasObservers());
    }

    @Test
    public void bindScopeAndScopeViewModel() {
        List<String> calls = new ArrayList<>();
        // A recording scope; the expected order is add on subscribe, then dispose when the Single
        // ends.
        LifeScope scope = new LifeScope() {
            @Override
            public void dispose() {
                calls.add("dispose");
            }

            @Override
            public void add(Disposable disposable) {
                calls.add("add");
            }
        };
        Object[] got = new Object[1];
        // Single.just emits at once on this thread, so got[0] is set before the next line.
        Single.just("v").as(Life.<String>bindScope(scope)).subscribe(v -> got[0] = v);
        assertEquals("v", got[0]);
        assertEquals(List.of("add", "dispose"), calls);

        Application app = RuntimeEnvironment.getApplication();
        ViewModelStore store = new ViewModelStore();
        // AndroidViewModelFactory supplies the Application to the ScopeViewModel it creates.
        ScopeViewModel model = new ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(ScopeViewModel.class);
        PublishSubject<Object> subject = PublishSubject.create();
        Disposable d = subject.as(Life.bindScope(model)).subscribe();
        // A Single that ends at once must not dispose the model's shared scope; the subject's
        // subscription stays live.
        Single.just(1).as(Life.<Integer>bindScope(model)).subscribe();
        assertFalse(d.isDisposed());
        // Clearing the store calls the model's onCleared, which ends the subject's stream.
        store.clear();
        assertFalse(subject.hasObservers());
    }

    @Test
    public void onMainDeliversOnTheMainLooper() throws Exception {
        Owner owner = new Owner();
        Thread[] thread = new Thread[1];
        // subscribeOn(io) runs the callable on a worker thread, so the value is that worker, not
        // the main thread.
        Single.fromCallable(Thread::currentThread).subscribeOn(Schedulers.io())
                .as(Life.<Thread>bindLifecycleOnMain(owner))
                .subscribe(worker -> {
                    assertFalse(worker == Looper.getMainLooper().getThread());
                    thread[0] = Thread.currentThread();
                });
        // Polls up to 500 times at 10 ms each, about 5 s, idling the main looper every round so
        // the delivery posted to it runs.
        for (int i = 0; i < 500 && thread[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The callback ran on the main looper's thread, not on the worker.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }
}
