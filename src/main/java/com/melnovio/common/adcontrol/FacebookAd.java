package com.melnovio.common.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;

/**
 * Facebook Audience Network interstitial. Non-beta builds ask for Facebook's test ad of the
 * placement.
 */
public class FacebookAd extends AdSource {
    private final Context context;
    private final String placement;
    private final AdController controller;
    private com.facebook.ads.InterstitialAd interstitialAd;
    private boolean failed;

    public FacebookAd(Context context, String placement, AdController controller) {
        this.context = context;
        this.placement = placement;
        this.controller = controller;
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        if (sourceBean != null) {
            String placementId = (DebugFlags.isBetaBuild() ? "" : "IMG_16_9_APP_INSTALL#") + sourceBean.getUnit_id();
            interstitialAd = new com.facebook.ads.InterstitialAd(context, placementId);
            interstitialAd.setAdListener(new FbInterstitialListener("Fb_Interstitial_" + placementId));
        }
    }

    @Override
    public void loadAd() {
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
    public boolean isFailed() {
        return failed;
    }

    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            controller.notifyStateChanged();
        }
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().show(sourceBean, placement);
            onShowStart();
            return interstitialAd.show();
        }
        LogUtils.w("TikAd", "show fb ad but not any load....");
        loadAd();
        return false;
    }

    @Override
    public boolean isSplash() {
        return "splash".equals(placement);
    }

    @Override
    public void close() {
        ActivityStack.getInstance().finishAll(new ActivityStack.ActivityFilter() {
            @Override
            public boolean accept(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    @Override
    public void release() {
        if (interstitialAd != null) {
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
            LogUtils.i("TikAd", tag + "  onError => " + adError.getErrorMessage() + " | code = > " + adError.getErrorCode());
            reportError(adError.getErrorMessage(), adError.getErrorCode());
            TikReport.getInstance()
                    .withUnitId(sourceBean.getUnit_id())
                    .fail(adError.getErrorCode(), adError.getErrorMessage())
                    .fail(null)
                    .build().report();
            setFailed(true);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            setFailed(false);
            onLoadFinished();
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).loadSuccess().mediaAdapter("fb_interstitial_ad").build().report();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            LogUtils.i("TikAd", tag + "  onInterstitialDisplayed");
            EventBus.getDefault().post(new AdEvents.AdShowEvent(sourceBean, isSplash()));
            EventTracker.getInstance().trackEvent("Ads_show_call_success");
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).showSuccess().mediaAdapter("fb_interstitial_ad").build().report();
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogUtils.i("TikAd", tag + "  onAdClicked");
            EventBus.getDefault().post(new AdEvents.AdClickEvent(sourceBean, isSplash(), FacebookAd.this));
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            LogUtils.i("TikAd", tag + "  onLoggingImpression");
        }

        /**
         * A shown interstitial is used up: the next one is loaded when ads are allowed.
         */
        @Override
        public void onInterstitialDismissed(Ad ad) {
            LogUtils.i("TikAd", tag + "  onInterstitialDismissed");
            if (!isSplash() && AdManager.getInstance().isAdAllowed()) {
                loadAd();
            }
            EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
        }
    }
}
