/*
 * Builds and shows MaterialDialog popups from static helpers that differ only in which parts they
 * set: title, content, buttons, callbacks, back-key locking and outside-touch cancelling. Each
 * helper creates a fresh MaterialDialog.Builder and adds a caller-supplied text only when that
 * string is non-null and non-empty. It then colours buttons from R.color resources, attaches the
 * callbacks and calls show() last. Every helper wraps this in a catch that prints the stack trace,
 * so a failure such as a null context leaves no dialog and never reaches the caller. None of the
 * static helpers reads the singleton instance.
 */
package com.melnovio.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovio.common.R;

public class DialogHelper {

    /**
     * Lazily created by getInstance and kept afterwards; the static show helpers never read it.
     */
    private static DialogHelper instance;

    /**
     * synchronized makes the null check and the creation one step, so threads calling at the same
     * time all receive the same object.
     */
    public synchronized static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * A null context returns before any builder is made; the other helpers rely on their catch
     * instead. The button text always comes from R.string.update_confirm, so positiveColor is called
     * unconditionally here.
     */
    public static void showConfirm(final Context context, final String msg, MaterialDialog.SingleButtonCallback callback) {
        if (context == null) {
            return;
        }
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            // A null or empty msg adds no content, leaving a dialog that shows only the confirm
            // button.
            if (msg != null && !msg.isEmpty()) {
                materialDialog.content(msg);
            }
            materialDialog.positiveText(context.getString(R.string.update_confirm));
            materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * positiveColor is only called together with a non-empty button text, so without text no color is applied.
     */
    public static void showMessageWithButton(Context context, String message, String buttonText, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            // A null or empty buttonText skips both the label and the colour, but a non-null
            // callback is still attached below.
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a positive colour and callback but never calls positiveText, unlike the WithButton
     * variants, so no button label comes from this method.
     */
    public static void showNonCancelable(Context context, String message, boolean showProgress, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            // Only true makes the canceledOnTouchOutside(false) call. False passes nothing, so the builder's default
            // applies.
            if (showProgress) {
                materialDialog.canceledOnTouchOutside(false);
            }
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showNonCancelable, the flag is passed straight through: true lets a touch outside the
     * dialog dismiss it, false stops outside touches from dismissing it.
     */
    public static void showNonCancelableWithButton(Context context, String message, boolean cancelable, String buttonText, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            materialDialog.canceledOnTouchOutside(cancelable);
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showNonCancelableWithButton, with an optional second, negative button label.
     */
    public static void showDialogWithNegative(Context context, String message, boolean cancelable, String buttonText, String negativeText, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            materialDialog.canceledOnTouchOutside(cancelable);
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            // The negative text gets no color and no callback of its own; only the onPositive callback is
            // attached.
            if (negativeText != null && !negativeText.isEmpty()) {
                materialDialog.negativeText(negativeText);
            }
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyLockDialog(Context context, String title, String message, boolean lockBack, boolean showProgress, String buttonText, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            if (lockBack) {
                // Returning true marks every key event as consumed, so with lockBack the back key
                // cannot close the dialog.
                materialDialog.keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
            }
            // With both lockBack and showProgress true, neither the back key nor an outside touch
            // closes the dialog.
            if (showProgress) {
                materialDialog.canceledOnTouchOutside(false);
            }
            if (title != null && !title.isEmpty()) {
                materialDialog.title(title);
            }
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                // Only this helper gives the positive button initial focus.
                materialDialog.positiveFocus(true);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showMessageWithButton, with an optional title set before the content.
     */
    public static void showTitledDialog(Context context, String title, String message, String buttonText, MaterialDialog.SingleButtonCallback callback) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                materialDialog.title(title);
            }
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (callback != null) {
                materialDialog.onPositive(callback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * buttonText and buttonCallback belong to the positive button, buttonLeft and leftCallback to
     * the negative one.
     */
    public static void showTwoButtonDialog(Context context, String title, String message, String buttonText, String buttonLeft, MaterialDialog.SingleButtonCallback buttonCallback, MaterialDialog.SingleButtonCallback leftCallback) {
        // Each callback is attached on its own, so a button with an empty label can still have a
        // callback registered, and a labelled button with a null callback gets none.
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                materialDialog.title(title);
            }
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (buttonLeft != null && !buttonLeft.isEmpty()) {
                materialDialog.negativeText(buttonLeft);
                // The left button's color comes from R.color.text_gray, separate from the primary
                // color used with positiveText.
                materialDialog.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (buttonCallback != null) {
                materialDialog.onPositive(buttonCallback);
            }
            if (leftCallback != null) {
                materialDialog.onNegative(leftCallback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This combines showKeyLockDialog and showTwoButtonDialog, without the positiveFocus(true) call that
     * showKeyLockDialog makes alongside its button.
     */
    public static void showFullDialog(Context context, String title, String message, boolean lockBack, boolean showProgress, String buttonText, String buttonLeft, MaterialDialog.SingleButtonCallback buttonCallback, MaterialDialog.SingleButtonCallback leftCallback) {
        // Example: lockBack true, showProgress false, buttonText "OK", buttonLeft "" gives one
        // primary-coloured positive button and no negative one, with the back key blocked and
        // outside touch left to the builder default.
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);
            if (lockBack) {
                materialDialog.keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
            }
            if (showProgress) {
                materialDialog.canceledOnTouchOutside(false);
            }
            if (title != null && !title.isEmpty()) {
                materialDialog.title(title);
            }
            if (message != null && !message.isEmpty()) {
                materialDialog.content(message);
            }
            if (buttonText != null && !buttonText.isEmpty()) {
                materialDialog.positiveText(buttonText);
                materialDialog.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (buttonLeft != null && !buttonLeft.isEmpty()) {
                materialDialog.negativeText(buttonLeft);
                materialDialog.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (buttonCallback != null) {
                materialDialog.onPositive(buttonCallback);
            }
            if (leftCallback != null) {
                materialDialog.onNegative(leftCallback);
            }
            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showCustomView(Context context, View customView) {
        try {
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(context);

            // The false argument is the library's wrapInScrollView flag, so the view is added
            // without a surrounding ScrollView. No title, text or buttons are set, so any controls
            // must come from customView itself.
            materialDialog.customView(customView, false);

            materialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
