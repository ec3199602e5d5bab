package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.internal.PlaceholderAds;

/**
 * Stand-in for Google Mobile Ads' AdActivity: shows the full-screen placeholder ad (a headline, an
 * Install button that counts as the ad click, a Close button) of the interstitial or app-open ad
 * that started it.
 */
public final class AdActivity extends Activity {

    private PlaceholderAds.Listener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = PlaceholderAds.take();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
        TextView headline = new TextView(this);
        headline.setText("Test Ad");
        headline.setTextColor(Color.WHITE);
        headline.setTextSize(24);
        Button install = new Button(this);
        install.setText("Install");
        install.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClicked();
            }
        });
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(headline);
        root.addView(install);
        root.addView(close);
        setContentView(root);
        if (listener != null) {
            listener.onShown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onClosed();
        }
    }
}
