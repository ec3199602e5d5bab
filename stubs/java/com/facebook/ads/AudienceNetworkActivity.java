package com.facebook.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Facebook Audience Network's AudienceNetworkActivity: shows the placeholder
 * interstitial that started it (a headline, an Install button that counts as the click, a Close
 * button).
 */
public class AudienceNetworkActivity extends Activity {
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = InterstitialAd.presenting;
        InterstitialAd.presenting = null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x0D, 0x47, 0xA1));
        TextView headline = new TextView(this);
        headline.setText("Test Ad");
        headline.setTextColor(Color.WHITE);
        Button install = new Button(this);
        install.setText("Install");
        // Only reports the click to the listener; the Audience Network interstitial also opens the
        // ad's destination.
        install.setOnClickListener(v -> {
            if (ad != null && ad.getListener() != null) {
                ad.getListener().onAdClicked(ad);
            }
        });
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(headline);
        root.addView(install);
        root.addView(close);
        setContentView(root);
        if (ad != null && ad.getListener() != null) {
            ad.getListener().onInterstitialDisplayed(ad);
            ad.getListener().onLoggingImpression(ad);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null && ad.getListener() != null) {
            ad.getListener().onInterstitialDismissed(ad);
        }
    }
}
