/*
 * The SDK's class also has price, store, star-rating and advertiser getters, which are absent
 * here.
 */
package com.google.android.gms.ads.formats;

import android.os.Bundle;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

/**
 * Stand-in for Google Mobile Ads' formats.UnifiedNativeAd.
 */
public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract VideoController getVideoController();

    public abstract void performClick(Bundle clickData);

    public abstract void recordImpression(Bundle impressionData);

    public abstract void destroy();
}
