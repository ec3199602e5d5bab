package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Pangle's TTFullScreenVideoAd: the placeholder shows in a full-screen dialog over the
 * activity (a headline, a Download button that counts as the click, a Skip button that closes it).
 */
public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0xBF, 0x36, 0x0C));
        TextView headline = new TextView(activity);
        headline.setText("Test Video Ad");
        headline.setTextColor(Color.WHITE);
        Button download = new Button(activity);
        download.setText("Download");
        download.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdVideoBarClick();
            }
        });
        Button skip = new Button(activity);
        skip.setText("Skip");
        skip.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSkippedVideo();
            }
            dialog.dismiss();
        });
        root.addView(headline);
        root.addView(download);
        root.addView(skip);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onAdClose();
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        /**
         * This stub never calls it, since it plays no video; the Pangle SDK calls it when the
         * video finishes.
         */
        void onVideoComplete();

        void onSkippedVideo();
    }
}
