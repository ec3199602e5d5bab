/*
 * Process-wide registry of the app's activities, fed by the application's lifecycle callbacks. It
 * keeps an ordered list of weak references, oldest first and newest last, plus a separate weak
 * reference to the resumed activity and a count of started activities. Lookups by class, finishing
 * helpers and getContext read the list. Most lookups skip entries whose activity has been
 * collected or is finishing. Size and index queries count every raw entry, including dead ones.
 */
package com.tordevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {
    /**
     * Weak references keep a destroyed activity collectable. Entries whose referent is gone stay
     * in the list until removeActivity or finishAllActivities drops them.
     */
    private List<WeakReference<Activity>> activityRefs = new ArrayList<>();
    private WeakReference<Activity> currentActivityRef;
    /**
     * Number of activities between onStart and onStop. It is never decremented below zero.
     */
    private int startedCount = 0;

    public static ActivityStack getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Pushing an activity that is already present moves it to the end rather than adding a
     * duplicate. The break right after remove stops the for-each before its iterator sees the
     * modified list.
     */
    public void pushActivity(Activity activity) {
        if (activity == null) return;
        for (WeakReference<Activity> weakRef : activityRefs) {
            Activity item = weakRef.get();
            if (item == null || item != activity) {
                continue;
            }
            activityRefs.remove(weakRef);
            break;
        }
        activityRefs.add(new WeakReference<>(activity));
    }

    /**
     * isDestroyed needs API 17, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActivityAlive(Activity activity) {
        return activity != null
                && !activity.isDestroyed()
                && !activity.isFinishing();
    }

    /**
     * This is the raw list size, so cleared and finishing entries are counted too.
     */
    public int getActivityCount() {
        return activityRefs.size();
    }

    /**
     * Only an exact class match counts, so subclasses of clz do not match, and finishing
     * activities are skipped.
     */
    public boolean containsActivity(Class clz) {
        for (WeakReference<Activity> ref : activityRefs) {
            if (!isReferenceAlive(ref)) {
                continue;
            }
            if (ref.get().getClass().equals(clz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries whose referent was collected are removed as well, so every call also prunes dead
     * references.
     */
    public void removeActivity(Activity activity) {
        if (activity == null) return;
        Iterator<WeakReference<Activity>> it = activityRefs.iterator();
        while (it.hasNext()) {
            Activity item = it.next().get();
            if (item != null && item != activity) {
                continue;
            }
            it.remove();
        }
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivityRef == null ? null : currentActivityRef.get();
    }

    /**
     * The name is compared against getContext's result, which falls back to the newest entry or
     * the application context when no live current activity exists.
     */
    public boolean isCurrentActivity(Class clz) {
        Context currentActivity = getContext();
        if (currentActivity != null) {
            String name = currentActivity.getClass().getName();
            LogUtils.i(this, "currentActivity name = " + name + ", cls.getName = " + clz.getName());
            return name.equals(clz.getName());
        }
        return false;
    }

    /**
     * Returns the second-to-last raw entry. It is null with fewer than two entries or when that
     * entry was collected, and it is not necessarily the previous live activity.
     */
    public Activity getPreviousActivity() {
        if (getActivityCount() < 2) return null;
        return activityRefs.get(activityRefs.size() - 2).get();
    }

    /**
     * This only calls finish. Entries leave the list later, when onActivityDestroyed calls
     * removeActivity. The filter must be non-null.
     */
    public void finishAll(ActivityFilter filter) {
        LogUtils.i(this, "finishAllActivity");
        for (WeakReference<Activity> ref : activityRefs) {
            if (!isReferenceAlive(ref)) {
                continue;
            }
            if (filter.accept(ref.get())) {
                ref.get().finish();
            }
        }
    }

    /**
     * The list is cleared at once, so the later removeActivity calls from onActivityDestroyed find
     * nothing to remove.
     */
    public void finishAllActivities() {
        for (WeakReference<Activity> ref : activityRefs) {
            if (!isReferenceAlive(ref)) {
                continue;
            }
            ref.get().finish();
        }
        activityRefs.clear();
    }

    /**
     * The reference is cleared only when it still points to this same, non-finishing activity. If
     * the activity is already finishing when paused, the reference stays, but getContext skips it
     * anyway.
     */
    public void clearCurrentActivity(Activity activity) {
        if (isReferenceAlive(currentActivityRef) && currentActivityRef.get() == activity) {
            currentActivityRef.clear();
            currentActivityRef = null;
        }
    }

    public void setCurrentActivity(Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
    }

    private boolean isReferenceAlive(WeakReference<Activity> reference) {
        return reference != null && reference.get() != null && !reference.get().isFinishing();
    }

    public int getStartedCount() {
        return startedCount;
    }

    public void increaseStartedCount() {
        startedCount++;
    }

    public void decreaseStartedCount() {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    /**
     * Returns the oldest live, non-finishing instance of exactly this class.
     */
    public Context findActivity(Class clz) {
        for (WeakReference<Activity> ref : activityRefs) {
            if (!isReferenceAlive(ref)) {
                continue;
            }
            if (ref.get().getClass().equals(clz)) {
                return ref.get();
            }
        }
        return null;
    }

    /**
     * Finishes topActivity and every later entry the filter accepts, and leaves earlier entries
     * alone. If topActivity is absent, nothing is finished. Example: with [A, B, C, D], top B and
     * an accept-all filter, B, C and D finish. Finishing activities are not skipped here.
     */
    public void finishActivitiesFrom(ActivityFilter filter, Activity topActivity) {
        if (filter == null)
            return;
        boolean isStart = false;
        for (int i = 0; i < activityRefs.size(); i++) {
            Activity activity = activityRefs.get(i).get();
            if (activity == null) {
                continue;
            }
            if (activity == topActivity) {
                isStart = true;
            }
            if (isStart && filter.accept(activity))
                activity.finish();
        }
    }

    public int countActivities(Class clz) {
        int count = 0;
        for (WeakReference<Activity> ref : activityRefs) {
            if (!isReferenceAlive(ref)) {
                continue;
            }
            if (ref.get().getClass().equals(clz)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The index is into the raw list and counts dead entries, so it lines up with
     * getActivities().get(i).
     */
    public int indexOfActivity(Class clz) {
        for (int i = 0; i < activityRefs.size(); i++) {
            WeakReference<Activity> ref = activityRefs.get(i);
            if (!isReferenceAlive(ref)) {
                continue;
            }
            if (ref.get().getClass().equals(clz)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is the live backing list, so changes made by a caller change the stack.
     */
    public List<WeakReference<Activity>> getActivities() {
        return activityRefs;
    }

    /**
     * Fallback order: the current activity if alive, otherwise the newest entry even if it is
     * finishing, otherwise the application context.
     */
    public Context getContext() {
        Context context = null;
        if (isReferenceAlive(currentActivityRef)) {
            context = currentActivityRef.get();
        } else {
            if (activityRefs.size() > 0) {
                context = activityRefs.get(activityRefs.size() - 1).get();
            }
            if (context == null) {
                context = FobApp.getAppContext();
            }
        }
        return context;
    }

    public static abstract class ActivityFilter {
        public abstract boolean accept(Activity activity);
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the instance
     * lazily and exactly once.
     */
    private static class SingletonHolder {
        private static final ActivityStack instance = new ActivityStack();
    }
}
