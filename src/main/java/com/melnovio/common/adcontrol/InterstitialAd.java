package com.melnovio.common.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;

/**
 * AdMob interstitial. Beta builds use the configured unit id, other builds Google's interstitial
 * test unit.
 */
public class InterstitialAd extends AdSource {
    private final Context context;
    private final String placement;
    private final AdController controller;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private boolean failed;

    public InterstitialAd(Context context, String placement, AdController controller) {
        this.context = context;
        this.placement = placement;
        this.controller = controller;
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        if (sourceBean != null) {
            String unitId = DebugFlags.isBetaBuild() ? sourceBean.getUnit_id() : "ca-app-pub-3940256099942544/1033173712";
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAd.setAdUnitId(unitId);
            interstitialAd.setAdListener(new InterstitialListener("Admob_Interstitial_" + unitId));
        }
    }

    @Override
    public void loadAd() {
        if (interstitialAd == null || isLoaded()) {
            return;
        }
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().loadStart(sourceBean, placement);
        onLoadStart();
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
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
            interstitialAd.show();
            return true;
        }
        LogUtils.w("TikAd", "show interstitial but not any load....");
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
        interstitialAd = null;
    }

    class InterstitialListener extends AdListener {
        String tag;

        InterstitialListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            LogUtils.i("TikAd", tag + "  onAdFailedToLoad => " + loadAdError);
            reportError(loadAdError.getMessage(), loadAdError.getCode());
            TikReport.getInstance()
                    .withUnitId(sourceBean.getUnit_id())
                    .fail(loadAdError.getCode(), loadAdError.getMessage())
                    .fail(null)
                    .build().report();
            setFailed(true);
        }

        @Override
        public void onAdLoaded() {
            setFailed(false);
            onLoadFinished();
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).loadSuccess().mediaAdapter("admob_interstitial_ad").build().report();
        }

        @Override
        public void onAdOpened() {
            LogUtils.i("TikAd", tag + "  onAdOpened");
            EventBus.getDefault().post(new AdEvents.AdShowEvent(sourceBean, isSplash()));
            EventTracker.getInstance().trackEvent("Ads_show_call_success");
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).showSuccess().mediaAdapter("admob_interstitial_ad").build().report();
        }

        @Override
        public void onAdClicked() {
            LogUtils.i("TikAd", tag + "  onAdClicked");
            EventBus.getDefault().post(new AdEvents.AdClickEvent(sourceBean, isSplash(), InterstitialAd.this));
        }

        /**
         * A shown interstitial is used up: the next one is loaded when ads are allowed.
         */
        @Override
        public void onAdClosed() {
            LogUtils.i("TikAd", tag + "  onAdClosed");
            if (!isSplash() && AdManager.getInstance().isAdAllowed()) {
                loadAd();
            }
            EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
        }
    }
}
