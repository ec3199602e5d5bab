/*
 * Robolectric test of the process-wide ActivityStack as FobApp's lifecycle callbacks drive it
 * while two activities go through create, resume, pause, stop and destroy. It first resets the
 * started count left by earlier tests. It then checks the stack's order, the current and previous
 * activity, and that re-pushing moves an entry. It also checks filtered finishing, removal on
 * destroy, and that the count stops at zero.
 */
package com.tordevio.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordevio.core.CoreTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.List;

/** ActivityStack as FobApp's lifecycle callbacks drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class ActivityStackTest {

    public static class First extends Activity {
    }

    public static class Second extends Activity {
    }

    /**
     * Returns the newest entry, or null if its activity has already been collected.
     */
    private static Activity last(List<WeakReference<Activity>> refs) {
        return refs.get(refs.size() - 1).get();
    }

    @Test
    public void followsTheLifecycle() {
        // The stack is process-wide: start from no started activity.
        ActivityStack stack = ActivityStack.getInstance();
        // Decrements to zero, since the singleton keeps counts from earlier tests.
        while (stack.getStartedCount() > 0) {
            stack.decreaseStartedCount();
        }
        ActivityController<First> c1 = Robolectric.buildActivity(First.class).setup();
        ActivityController<Second> c2 = Robolectric.buildActivity(Second.class).setup();
        First a1 = c1.get();
        Second a2 = c2.get();
        // refs is kept and checked later without fetching it again, so the size changes seen below
        // come from the stack's own list.
        List<WeakReference<Activity>> refs = stack.getActivities();
        assertEquals(2, stack.getStartedCount());
        assertSame(a2, stack.getCurrentActivity());
        assertSame(a2, last(refs));

        // Pushing a known activity moves it to the end instead of adding it twice.
        int size = refs.size();
        // a1 is already on the stack, so the size stays the same and a1 moves to the end, making
        // a2 the previous activity.
        stack.pushActivity(a1);
        assertEquals(size, refs.size());
        assertSame(a1, last(refs));
        assertSame(a2, stack.getPreviousActivity());

        // A late pause of an activity that is not current leaves the current one.
        c1.pause();
        assertSame(a2, stack.getCurrentActivity());
        c2.pause();
        // Pausing the current activity clears it, leaving no current activity.
        assertNull(stack.getCurrentActivity());

        stack.finishAll(new ActivityStack.ActivityFilter() {
            @Override
            public boolean accept(Activity activity) {
                return activity instanceof First;
            }
        });
        assertTrue(a1.isFinishing());
        assertFalse(a2.isFinishing());
        assertFalse(stack.containsActivity(First.class));
        assertTrue(stack.containsActivity(Second.class));

        c1.stop().destroy();
        c2.stop();
        assertEquals(0, stack.getStartedCount());
        // A decrease at zero leaves the count at zero.
        stack.decreaseStartedCount();
        assertEquals(0, stack.getStartedCount());
        // Destroying First removed its entry, so the list holds one fewer than before, with a2
        // last.
        assertEquals(size - 1, refs.size());
        assertSame(a2, last(refs));
    }
}
