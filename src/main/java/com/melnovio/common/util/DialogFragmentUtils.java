/*
 * Shows, finds and dismisses DialogFragments by tag through a BaseTikActivity's support
 * FragmentManager. showDialog may add a numeric suffix to the tag from a shared static counter and
 * stores the final tag in the fragment's arguments. getDialogTag reads that tag back so the caller
 * can later pass it to isDialogShowing or dismissDialog. Both showDialog and dismissDialog first
 * flush pending transactions, so a fragment committed by an earlier show() can be found or
 * removed.
 */
package com.melnovio.common.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.base.BaseDialogFragment;
import com.melnovio.common.base.BaseTikActivity;

import java.lang.reflect.Field;
import java.util.Locale;

public class DialogFragmentUtils {

    private static final String TAG = "DialogFragmentUtils";

    public static final String DIALOG_TAG = "dialog_tag";

    /**
     * Shared by every unique tag in the process and never reset; it is not synchronized, so calls
     * on different threads could produce the same suffix.
     */
    private static int COUNTER = 0;

    public static String makeUniqueTag(String fragmentTag, boolean unique) {
        // For example, with COUNTER at 0, ("pay", true) returns "pay_0" and COUNTER becomes 1,
        // while ("pay", false) returns "pay" unchanged.
        return unique ? String.format(Locale.CHINA, "%s_%d", fragmentTag, COUNTER++) : fragmentTag;
    }

    public static boolean isDialogShowing(String fragmentTag, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (activity.isDestroyed()) {
            return false;
        }

        // There is no instanceof check here, unlike showDialog, so an activity that is not a
        // BaseTikActivity throws ClassCastException.
        FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null)
            return false;

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            return false;
        } else {
            if (fragment instanceof DialogFragment) {
                // A DialogFragment counts as showing only when its Dialog exists and is on screen;
                // any other fragment under the tag counts when it is visible.
                return ((DialogFragment)fragment).getDialog() != null
                        && ((DialogFragment)fragment).getDialog().isShowing();
            } else if (fragment.isVisible()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static String getDialogTag(Bundle args) {
        return args.getString(DIALOG_TAG);
    }

    public static BaseDialogFragment showDialog(String fragmentTag, Activity activity, Class<? extends BaseDialogFragment> fragmentClz, Bundle bundle, boolean unique) {
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "show dialog failure, fragmentTag = null");
            return null;
        }

        if (activity == null || activity.isFinishing() || !(activity instanceof BaseTikActivity)) {
            LogUtils.e(TAG, "show dialog failure, activity = null");
            return null;
        }

        FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.e(TAG, "show %s dialog failure, FragmentManager = null", fragmentTag);
            return null;
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        BaseDialogFragment fragment;
        // With unique true, the tag is new on every call, so the lookup below normally finds
        // nothing and a fresh instance is created. The reuse branch is reached mainly with unique
        // false.
        final String tag = makeUniqueTag(fragmentTag, unique);
        LogUtils.d(TAG, "showDialog %s", tag);
        Fragment tempFragment = fragmentManager.findFragmentByTag(tag);

        if (tempFragment == null) {
            fragment = null;
            try {
                // This needs an accessible no-argument constructor. If it fails, the error is
                // logged, fragment stays null, and the method returns null.
                fragment = fragmentClz.newInstance();
                // The final tag, including any suffix, is written only on a new instance; on the
                // reuse branch the passed bundle is not applied.
                bundle.putString(DIALOG_TAG, tag);
                fragment.setArguments(bundle);
            } catch (IllegalAccessException e) {
                LogUtils.e(TAG, e);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        } else {
            fragment = (BaseDialogFragment) tempFragment;
            // An existing fragment under the same tag is dismissed and then shown again as the
            // same instance. The removal runs first, or the re-add loses the tag.
            fragment.dismissAllowingStateLoss();
            executePendingTransactionsSafely(tag, fragmentManager);
        }

        if (fragment != null) {
            try {
                // A failed show() is only logged, and the fragment is still returned.
                fragment.show(fragmentManager, tag);
            } catch (Exception e) {
                LogUtils.e(TAG, e);
            }
            return fragment;
        }


        return null;
    }

    public static BaseDialogFragment showDialog(String fragmentTag, Activity activity, Class<? extends BaseDialogFragment> fragmentClz, Bundle bundle) {
        return showDialog(fragmentTag, activity, fragmentClz, bundle, true);
    }

    public static BaseDialogFragment showDialog(String fragmentTag, Activity activity, Class<? extends BaseDialogFragment> fragmentClz) {
        return showDialog(fragmentTag, activity, fragmentClz, null, true);
    }

    public static void dismissDialog(String fragmentTag, Activity activity) {
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "dismiss dialog failure, fragmentTag = null");
            return;
        }

        if(activity == null) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity = null", fragmentTag);
            return;
        }

        if (activity.isFinishing()) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity is finish", fragmentTag);
            return;
        }

        if (!(activity instanceof BaseTikActivity)) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is not SupportActivity", fragmentTag);
            return;
        }

        if (activity.isDestroyed()) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is null", fragmentTag);
            return;
        }

        FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, FragmentManager = null", fragmentTag);
            return;
        }

        // show() commits its transaction asynchronously, so without this flush a dialog shown
        // moments earlier may not be found by tag yet.
        executePendingTransactionsSafely(fragmentTag, fragmentManager);

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Fragment = null", fragmentTag);
            return;
        }

        LogUtils.d(TAG, "closeDialog %s", fragmentTag);
        ((DialogFragment)fragment).dismissAllowingStateLoss();
    }

    /**
     * Never throws: an exception from executePendingTransactions is logged and the manager's
     * internal flag is reset.
     */
    private static void executePendingTransactionsSafely(final String fragmentTag, FragmentManager fragmentManager) {
        if(fragmentManager == null){
            LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
            return;
        }
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            LogUtils.e(fragmentTag, e);
            // reset the manager's executing flag so later transactions are not blocked
            try {
                // getDeclaredField looks only at the manager's concrete class. If the field is not
                // there, the lookup throws and the failure is logged.
                Field field = fragmentManager.getClass().getDeclaredField("mExecutingActions");
                field.setAccessible(true);
                field.set(fragmentManager, false);
            } catch (Exception ex) {
                LogUtils.e(fragmentTag, "set field value fail", ex);
            }
            LogUtils.e(e, "executePendingTransactionsSafely");
        }
    }

}
