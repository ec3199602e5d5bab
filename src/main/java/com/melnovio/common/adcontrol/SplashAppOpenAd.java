/*
 * Holds one AdMob app-open ad for the splash screen. loadAd() requests it with a callback that
 * stores the ad and its load time and clears the loading flag. show() puts the ad on the given
 * activity only while that activity is alive and the ad is under four hours old; otherwise it
 * requests a new one. Dismissal or a failure to show drops the ad, requests a replacement and
 * posts a finish event.
 */
package com.melnovio.common.adcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

class SplashAppOpenAd extends AdSource {

    /**
     * Unit id loaded in non-release builds.
     */
    private static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Never passed to AppOpenAd.load(). Release builds use the configured unit id, and other builds
     * use TEST_AD_UNIT_ID.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AppOpenAd appOpenAd;
    /**
     * Set when the ad reports it is on screen and cleared on dismissal; a failure to show leaves
     * it unchanged.
     */
    private boolean showing = false;
    private boolean failed;
    /**
     * Milliseconds since the epoch of the last successful load. At 0 isFresh() is false, so no ad
     * counts as showable before a load.
     */
    private long loadTime = 0;
    private AdController controller;
    private Activity activity;
    /**
     * Keeps requests from overlapping. It is set once load() is issued and cleared by either load
     * callback.
     */
    private boolean loading = false;

    public SplashAppOpenAd(Activity activity, AdController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    /**
     * Unlike isLoaded(), this also needs the activity alive in the stack and a load under four
     * hours old.
     */
    public boolean canShow() {
        return appOpenAd != null && sourceBean != null && ActivityStack.getInstance().isActivityAlive(activity) && isFresh(4);
    }


    @Override
    public boolean isLoaded() {
        return appOpenAd != null && sourceBean != null;
    }

    @Override
    public void loadAd() {
        // An ad that can be shown now, or a request in flight, makes this a no-op. An ad over four
        // hours old cannot be shown, so it gets replaced. sourceBean must already be bound, since
        // its unit id is read below.
        if (canShow() || loading) {
            return;
        }
        onLoadStart();
        AdManager.getInstance().reserved("splash", sourceBean.getUnit_id());
        LogUtils.i("load splash ad");
        AppOpenAd.load(
                FobApp.getAppContext(),
                /* Ad unit ID*/
                DebugFlags.isReleaseBuild() ? sourceBean.getUnit_id() : TEST_AD_UNIT_ID,
                new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenLoadCallback((DebugFlags.isReleaseBuild() ? "Admob_Splash_" : "Admob_Splash_Test_") + sourceBean.getUnit_id()));
        loading = true;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean show() {
        // If an ad is already on screen or canShow() rejects it, this returns false and calls
        // loadAd(), which does nothing while a usable ad or a request exists.
        if (showing || !canShow()) {
            LogUtils.w("Can not show ad. fetch ad");
            loadAd();
            return false;
        }
        LogUtils.i("Will show ad.");
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        LogUtils.i("onAdDismissedFullScreenContent");
                        // Dropping the ad first makes canShow() false, so the loadAd() after it
                        // actually sends a request.
                        appOpenAd = null;
                        showing = false;
                        loadAd();
                        EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        LogUtils.w("onAdFailedToShowFullScreenContent");
                        // The ad that failed is discarded and a replacement is requested.
                        appOpenAd = null;
                        loadAd();
                        EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
                        Bundle bundle = new Bundle();
                        if (adError != null) {
                            bundle.putString("splashAd_error", adError.getMessage());
                        }
                        EventTracker.getInstance().trackEvent("Ads_failures", bundle);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        LogUtils.i("onAdShowedFullScreenContent");
                        Bundle bundle = new Bundle();
                        bundle.putString("splashAd", (DebugFlags.isReleaseBuild() ? "Admob_Splash" : "Admob_Splash_Test") + sourceBean.getUnit_id());
                        EventTracker.getInstance().trackEvent("Ads_show", bundle);
                        showing = true;
                    }
                };
        appOpenAd.show(activity, fullScreenContentCallback);
        return true;
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
    }

    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            controller.notifyStateChanged();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isSplash() {
        return true;
    }

    /**
     * Compares the age by wall clock against numHours hours, strictly less. With 4 the limit is
     * 14,400,000 ms, so an ad 14,399,999 ms old is fresh and one 14,400,000 ms old is not.
     */
    private boolean isFresh(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000L;
        return dateDifference < numMilliSecondsPerHour * numHours;
    }

    @Override
    public void close() {

    }

    class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
        String tag;

        public AppOpenLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
            LogUtils.i("tag = " + tag +
                    " onAppOpenAdFailedToLoad LoadAdError  = > " + loadAdError);
            setFailed(true);
            // Clearing loading lets the next loadAd() or show() retry.
            loading = false;
            reportError(loadAdError.getMessage(), loadAdError.getCode());
        }

        @Override
        public void onAppOpenAdLoaded(AppOpenAd ad) {
            LogUtils.i("tag = " + tag +
                    " onAppOpenAdLoaded");
            appOpenAd = ad;
            // This timestamp starts the four-hour window that canShow() checks.
            loadTime = (new Date()).getTime();
            setFailed(false);
            loading = false;
            onLoadFinished();
        }

    }
}
