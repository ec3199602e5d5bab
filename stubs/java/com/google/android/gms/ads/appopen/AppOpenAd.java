/*
 * Unlike the SDK, no ad is fetched: the request and orientation are ignored, and any non-empty
 * unit id succeeds with a local placeholder on the main thread.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.internal.PlaceholderAds;

/**
 * Stand-in for Google Mobile Ads' appopen.AppOpenAd: a load answers on the main thread with a
 * placeholder ad, or with a load error when there is no unit id; show() puts it up in
 * AdActivity, once.
 */
public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private boolean shown;

    private AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        PlaceholderAds.post(() -> {
            if (PlaceholderAds.isValidUnit(adUnitId)) {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            } else {
                callback.onAppOpenAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID.", PlaceholderAds.DOMAIN, null));
            }
        });
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", PlaceholderAds.DOMAIN));
            return;
        }
        shown = true;
        PlaceholderAds.present(activity, new PlaceholderAds.Listener() {
            @Override
            public void onShown() {
                callback.onAdShowedFullScreenContent();
            }

            @Override
            public void onClicked() {
                Log.i("AppOpenAd", "placeholder app-open ad clicked");
            }

            @Override
            public void onClosed() {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
