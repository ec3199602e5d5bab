package com.google.android.gms.ads;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.PlaceholderAds;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds: initialisation completes at once (on the main thread).
 */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        PlaceholderAds.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
