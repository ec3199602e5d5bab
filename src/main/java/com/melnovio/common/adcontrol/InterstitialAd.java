/*
 * Interstitial source backed by the Google Mobile Ads SDK, built the same way as FacebookAd. setup
 * makes the SDK ad with a unit id and a listener that routes callbacks to AdSource's shared steps.
 * loadAd and show report to TikReport before calling the SDK, and a failed load flags the source
 * and notifies its controller.
 */
package com.melnovio.common.adcontrol;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.report.TikReport;

/**
 * AdMob interstitial. Release builds use the configured unit id, other builds Google's interstitial
 * test unit.
 */
public class InterstitialAd extends AdSource {
    private final Context context;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    public InterstitialAd(Context context, String placement, AdController controller) {
        this.context = context;
        this.placement = placement;
        this.controller = controller;
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        if (sourceBean != null) {
            // The chosen id, not the configured one, also becomes the listener tag. Outside
            // release builds, logs therefore name the test unit while TikReport still gets
            // sourceBean's unit id.
            String unitId = DebugFlags.isReleaseBuild() ? sourceBean.getUnit_id() : "ca-app-pub-3940256099942544/1033173712";
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAd.setAdUnitId(unitId);
            interstitialAd.setAdListener(new InterstitialListener("Admob_Interstitial_" + unitId));
        }
    }

    @Override
    public void loadAd() {
        // Does nothing before setup, after release, or while the SDK reports an ad already loaded.
        if (interstitialAd == null || isLoaded()) {
            return;
        }
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().loadStart(sourceBean, placement);
        onLoadStart();
        // Each load sends a fresh default AdRequest with no extra targeting.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().show(sourceBean, placement);
            onShowStart();
            // The SDK's show returns nothing. True therefore means a loaded ad was handed to the
            // SDK, and onAdOpened later reports the actual show.
            interstitialAd.show();
            return true;
        }
        LogUtils.w("TikAd", "show interstitial but not any load....");
        loadAd();
        return false;
    }

    @Override
    public void release() {
        // Only drops the reference. Afterwards loadAd does nothing and show returns false until
        // setup runs again.
        interstitialAd = null;
    }

    class InterstitialListener extends AdListener {
        String tag;

        InterstitialListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            onInterstitialFailed(tag, loadAdError.getCode(), loadAdError.getMessage());
        }

        @Override
        public void onAdLoaded() {
            onInterstitialLoaded("admob_interstitial_ad");
        }

        @Override
        public void onAdOpened() {
            // Opening counts as the show, which posts AdShowEvent and sends the show report.
            onInterstitialShown(tag, "admob_interstitial_ad");
        }

        @Override
        public void onAdClicked() {
            onInterstitialClicked(tag);
        }

        @Override
        public void onAdClosed() {
            onInterstitialClosed(tag);
        }
    }
}
