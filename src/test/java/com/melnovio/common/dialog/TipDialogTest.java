package com.melnovio.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** JOBS row 12: TipDialog. */
@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

    @Test
    public void singleButtonTipShowsTextAndCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        TipDialog dialog = new TipDialog.ConfirmDialogBuilder(activity).setSingleButton().setTitle("Email not verified")
                .setMessage("Please verify").setPositiveListener((d, which) -> clicks.add(which)).build();
        dialog.show();
        assertEquals("Please verify", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

        TipDialog twoButtons = new TipDialog.ConfirmDialogBuilder(activity).setTitle("t").setMessage("m").build();
        twoButtons.show();
        assertEquals(View.VISIBLE, twoButtons.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        twoButtons.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(twoButtons.isShowing());
        assertEquals(1, clicks.size());
    }
}
