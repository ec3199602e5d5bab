/*
 * Interstitial source backed by the Facebook Audience Network SDK. setup builds the SDK ad for the
 * bean's unit id and attaches a listener whose callbacks go to the shared steps in AdSource.
 * loadAd and show report to TikReport before calling the SDK, and release destroys the SDK ad.
 * Placement and controller come from the constructor, which is what lets setFailed notify the
 * controller.
 */
package com.melnovio.common.adcontrol;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.report.TikReport;

/**
 * Facebook Audience Network interstitial. Builds other than release ask for Facebook's test ad of the
 * placement.
 */
public class FacebookAd extends AdSource {
    private final Context context;
    private com.facebook.ads.InterstitialAd interstitialAd;

    public FacebookAd(Context context, String placement, AdController controller) {
        this.context = context;
        this.placement = placement;
        this.controller = controller;
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        // A null bean leaves interstitialAd null, so loadAd does nothing and show logs and returns
        // false.
        if (sourceBean != null) {
            // Outside release builds, a fixed prefix goes before the unit id. The resulting id
            // also names the listener's log tag.
            String placementId = (DebugFlags.isReleaseBuild() ? "" : "IMG_16_9_APP_INSTALL#") + sourceBean.getUnit_id();
            interstitialAd = new com.facebook.ads.InterstitialAd(context, placementId);
            interstitialAd.setAdListener(new FbInterstitialListener("Fb_Interstitial_" + placementId));
        }
    }

    @Override
    public void loadAd() {
        // Skips when nothing is set up or an ad is already loaded, so repeated calls do not start
        // a second load.
        if (interstitialAd == null || isLoaded()) {
            return;
        }
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().loadStart(sourceBean, placement);
        onLoadStart();
        interstitialAd.loadAd();
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().show(sourceBean, placement);
            onShowStart();
            // Returns the SDK's own result, so a show the SDK refuses counts as not shown.
            return interstitialAd.show();
        }
        LogUtils.w("TikAd", "show fb ad but not any load....");
        // With nothing loaded, starts a load for the next attempt and reports false now.
        loadAd();
        return false;
    }

    @Override
    public void release() {
        if (interstitialAd != null) {
            // The SDK ad is destroyed before the reference is dropped. Afterwards loadAd does
            // nothing and show returns false until setup runs again.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    class FbInterstitialListener implements InterstitialAdListener {
        String tag;

        FbInterstitialListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            onInterstitialFailed(tag, adError.getErrorCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            onInterstitialLoaded("fb_interstitial_ad");
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            onInterstitialShown(tag, "fb_interstitial_ad");
        }

        @Override
        public void onAdClicked(Ad ad) {
            onInterstitialClicked(tag);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Impressions are only logged; the show report and AdShowEvent come from
            // onInterstitialDisplayed.
            LogUtils.i("TikAd", tag + "  onLoggingImpression");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            onInterstitialClosed(tag);
        }
    }
}
