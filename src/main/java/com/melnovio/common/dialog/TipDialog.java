/*
 * Builds a stock AlertDialog with a title, a message and an OK button, plus a Cancel button unless
 * single-button mode is set. The builder's setters only store values, and each build call reads
 * them to create a new dialog.
 */
package com.melnovio.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain tip dialog: a title, a message, a positive button and, unless setSingleButton was called, a negative one
 * that only closes it.
 */
public class TipDialog extends AlertDialog {

    /**
     * build adapts this listener to DialogInterface.OnClickListener with a method reference.
     */
    public interface DialogClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    /**
     * Private, so dialogs can only come from ConfirmDialogBuilder.
     */
    private TipDialog(Context context) {
        super(context);
    }

    public static class ConfirmDialogBuilder {
        private final Context context;
        private boolean singleButton;
        private String title;
        private String message;
        private DialogClickListener positiveListener;

        public ConfirmDialogBuilder(Context context) {
            this.context = context;
        }

        public ConfirmDialogBuilder setSingleButton() {
            this.singleButton = true;
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setPositiveListener(DialogClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public TipDialog build() {
            TipDialog dialog = new TipDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // The labels use the platform's own ok and cancel strings. With no positive listener
            // the button gets a null listener, and AlertDialog then just closes the dialog on
            // click.
            dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                    positiveListener == null ? null : positiveListener::onClick);
            if (!singleButton) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                        (DialogInterface.OnClickListener) null);
            }
            return dialog;
        }
    }
}
