/*
 * Unlike the SDK, which counts an impression once the ad is shown, this stub records it as soon as
 * setNativeAd runs, and it offers no asset-view getters.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' formats.UnifiedNativeAdView: it keeps the registered asset views;
 * setNativeAd records the impression and makes a tap on any asset view the ad's click.
 */
public final class UnifiedNativeAdView extends FrameLayout {
    private final Map<String, View> assets = new LinkedHashMap<>();
    private MediaView mediaView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        assets.put("icon", view);
    }

    public void setStarRatingView(View view) {
        assets.put("starRating", view);
    }

    public void setHeadlineView(View view) {
        assets.put("headline", view);
    }

    public void setPriceView(View view) {
        assets.put("price", view);
    }

    public void setBodyView(View view) {
        assets.put("body", view);
    }

    public void setCallToActionView(View view) {
        assets.put("callToAction", view);
    }

    public void setStoreView(View view) {
        assets.put("store", view);
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        for (View view : assets.values()) {
            if (view != null) {
                view.setOnClickListener(v -> nativeAd.performClick(null));
            }
        }
        if (mediaView != null) {
            mediaView.setOnClickListener(v -> nativeAd.performClick(null));
        }
        nativeAd.recordImpression(null);
    }
}
