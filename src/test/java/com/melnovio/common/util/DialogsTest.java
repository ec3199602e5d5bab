/*
 * Robolectric tests for the material dialog helpers and the fragment dialog utilities, hosted in a
 * concrete BaseTikActivity subclass. The first test shows the helper dialogs one after another and
 * checks their text, their button callbacks and how they handle back. Each callback appends its
 * action to one shared list, so call order can be asserted at the end. The second test shows
 * MessageDialog fragments and checks their tags, lookup, dismissal, reuse of a plain tag and the
 * finishing-activity case. Showing and dismissing work is posted to the main thread, so the looper
 * is idled before each check.
 */
package com.melnovio.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovio.common.base.BaseDialogFragment;
import com.melnovio.common.base.BaseTikActivity;
import com.tordevio.core.FobApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** JOBS row 12: DialogHelper's material dialogs and DialogFragmentUtils. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * An empty subclass makes the base activity concrete so Robolectric can build it.
     */
    public static class HostActivity extends BaseTikActivity {
    }

    public static class MessageDialog extends BaseDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog only needs some message; it uses the tag read back from its arguments,
            // which is where the tag checks below also look.
            return new AlertDialog.Builder(getActivity()).setMessage(DialogFragmentUtils.getDialogTag(getArguments())).create();
        }
    }

    private HostActivity activity;
    /**
     * Holds the DialogAction passed to each button callback, in click order, across all helper
     * dialogs in a test.
     */
    private final List<DialogAction> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        FobApp.appContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private MaterialDialog latest() {
        // Idles first so the posted show has run; the cast expects the helpers to build
        // MaterialDialog instances.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void helperDialogsShowTheirTextAndCallBack() {
        DialogHelper.showTwoButtonDialog(activity, "Title", "Body", "Yes", "No",
                (d, which) -> clicks.add(which), (d, which) -> clicks.add(which));
        MaterialDialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals("Title", text(dialog.getTitleView()));
        assertEquals("Body", text(dialog.getContentView()));
        // Button text is compared in upper case because the button may render its label in all
        // caps.
        assertEquals("YES", text(dialog.getActionButton(DialogAction.POSITIVE)).toUpperCase());
        assertEquals("NO", text(dialog.getActionButton(DialogAction.NEGATIVE)).toUpperCase());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative click both fires its callback and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // the confirm dialog's button is update_confirm, and its callback gets the positive click
        DialogHelper.showConfirm(activity, "Sure?", (d, which) -> clicks.add(which));
        dialog = latest();
        assertEquals("Sure?", text(dialog.getContentView()));
        assertEquals(activity.getString(com.melnovio.common.R.string.update_confirm).toUpperCase(),
                text(dialog.getActionButton(DialogAction.POSITIVE)).toUpperCase());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // One entry per click: the first dialog's negative, then the confirm dialog's positive.
        assertEquals(List.of(DialogAction.NEGATIVE, DialogAction.POSITIVE), clicks);

        // a key-locked dialog ignores back; without the lock back closes it
        DialogHelper.showKeyLockDialog(activity, "Locked", "Wait", true, true, "Go", null);
        dialog = latest();
        // Down and up are both sent because a dialog handles back when the key comes up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        // The same kind of dialog with both flags false; onBackPressed is called directly instead
        // of through key events.
        DialogHelper.showFullDialog(activity, "Open", "Back closes", false, false, "Go", "Cancel", null, null);
        dialog = latest();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fragmentDialogsShowUnderUniqueTagsAndDismiss() {
        BaseDialogFragment first = DialogFragmentUtils.showDialog("tip", activity, MessageDialog.class);
        // The same base tag twice: each fragment gets its own tag beginning with "tip_", so both
        // stay shown and the bare "tip" finds neither.
        BaseDialogFragment second = DialogFragmentUtils.showDialog("tip", activity, MessageDialog.class);
        shadowOf(Looper.getMainLooper()).idle();
        String firstTag = DialogFragmentUtils.getDialogTag(first.getArguments());
        String secondTag = DialogFragmentUtils.getDialogTag(second.getArguments());
        assertTrue(firstTag.startsWith("tip_"));
        assertNotEquals(firstTag, secondTag);
        assertTrue(DialogFragmentUtils.isDialogShowing(firstTag, activity));
        assertTrue(DialogFragmentUtils.isDialogShowing(secondTag, activity));
        assertFalse(DialogFragmentUtils.isDialogShowing("tip", activity));

        // Dismissing by the first unique tag leaves the second fragment showing.
        DialogFragmentUtils.dismissDialog(firstTag, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DialogFragmentUtils.isDialogShowing(firstTag, activity));
        assertTrue(DialogFragmentUtils.isDialogShowing(secondTag, activity));

        // a plain tag is reused: the shown fragment comes back, dismissed and shown again
        BaseDialogFragment plain = DialogFragmentUtils.showDialog("plain", activity, MessageDialog.class, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The second show with the same plain tag returns the fragment already registered under
        // it, not a new instance.
        assertEquals(plain, DialogFragmentUtils.showDialog("plain", activity, MessageDialog.class, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DialogFragmentUtils.isDialogShowing("plain", activity));

        // a finishing activity shows nothing
        activity.finish();
        assertNull(DialogFragmentUtils.showDialog("late", activity, MessageDialog.class));
        // The earlier fragment keeps its dialog; the refused call did not touch it.
        assertNotNull(second.getDialog());
    }
}
