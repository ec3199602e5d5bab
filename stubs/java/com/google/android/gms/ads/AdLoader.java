/*
 * For any non-empty unit id a load answers on the main thread with one fixed local placeholder ad;
 * unlike the SDK, nothing is fetched over the network and the AdRequest passed to loadAd is
 * ignored.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.internal.PlaceholderAds;

/**
 * Stand-in for Google Mobile Ads' AdLoader: a load answers on the main thread with a placeholder
 * native ad (headline, body, Install, a solid-colour icon, no media and no video), or with a load
 * error when there is no unit id.
 */
public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        PlaceholderAds.post(() -> {
            if (!PlaceholderAds.isValidUnit(adUnitId)) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID.", PlaceholderAds.DOMAIN, null));
                }
                return;
            }
            if (nativeListener != null) {
                nativeListener.onUnifiedNativeAdLoaded(new PlaceholderNativeAd(adListener));
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are stored but never applied to the loaded ad, whereas the SDK honours them,
         * for example its video and AdChoices settings.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static class PlaceholderNativeAd extends UnifiedNativeAd {
        private final AdListener adListener;
        private final VideoController videoController = new VideoController();
        private final NativeAd.Image icon = new NativeAd.Image() {
            private final Drawable drawable = new ColorDrawable(Color.rgb(0x43, 0xA0, 0x47));

            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        };
        private boolean destroyed;

        PlaceholderNativeAd(AdListener adListener) {
            this.adListener = adListener;
        }

        @Override
        public String getHeadline() {
            return destroyed ? null : "Test Ad";
        }

        @Override
        public String getBody() {
            return destroyed ? null : "A placeholder ad from the Google Mobile Ads stand-in.";
        }

        @Override
        public String getCallToAction() {
            return destroyed ? null : "Install";
        }

        @Override
        public NativeAd.Image getIcon() {
            return destroyed ? null : icon;
        }

        @Override
        public MediaContent getMediaContent() {
            return null;
        }

        @Override
        public VideoController getVideoController() {
            return videoController;
        }

        @Override
        public void performClick(Bundle clickData) {
            if (!destroyed && adListener != null) {
                adListener.onAdClicked();
            }
        }

        @Override
        public void recordImpression(Bundle impressionData) {
            if (!destroyed && adListener != null) {
                adListener.onAdImpression();
            }
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }
}
