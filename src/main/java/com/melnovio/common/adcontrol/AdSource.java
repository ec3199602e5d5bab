/*
 * Common base of the interstitial sources. It turns SDK listener callbacks into logs, TikReport
 * reports, EventBus events and controller notifications. It also keeps the config bean, the shared
 * failed flag and the time the last load started. A subclass binds the bean in setup, calls
 * onLoadStart before asking its SDK to load and onShowStart before showing, and routes each
 * listener callback to the matching onInterstitial step. The durations logged by onLoadFinished
 * and reportError are measured from the most recent onLoadStart.
 */
package com.melnovio.common.adcontrol;

import android.app.Activity;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.TimeUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the source's config bean and the time of its last load start, for the load and show logs,
 * and what the interstitial sources share: their placement, controller, failed flag and listener
 * steps.
 */
public abstract class AdSource implements BaseAdSource {

    protected AdsInfo.AdListBean.AdSourceBean sourceBean;
    /**
     * Wall-clock millis of the last onLoadStart; for example a start at 1000 and a finish at 1450
     * log "loaded in 450 ms".
     */
    private long loadStartTime;
    protected String placement;
    protected AdController controller;
    private boolean failed;

    protected void bindSourceBean(AdsInfo.AdListBean.AdSourceBean sourceBean) {
        this.sourceBean = sourceBean;
    }

    protected void onLoadStart() {
        loadStartTime = TimeUtils.currentTimeMillis();
        LogUtils.i("TikAd", name() + " load start");
    }

    protected void onLoadFinished() {
        LogUtils.i("TikAd", name() + " loaded in " + (TimeUtils.currentTimeMillis() - loadStartTime) + " ms");
    }

    protected void onShowStart() {
        LogUtils.i("TikAd", name() + " show start");
    }

    protected void reportError(String message, int code) {
        LogUtils.w("TikAd", name() + " load failed after " + (TimeUtils.currentTimeMillis() - loadStartTime)
                + " ms | code = " + code + " | " + message);
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
        // Only a failure notifies the controller; clearing the flag after a load notifies nothing.
        // controller must already be set by the subclass constructor.
        if (failed) {
            controller.notifyStateChanged();
        }
    }

    @Override
    public boolean isSplash() {
        // The placement string alone decides this; a null placement counts as not splash.
        return "splash".equals(placement);
    }

    /**
     * Finishes the SDK's full-screen ad activities.
     */
    @Override
    public void close() {
        // Finishes every activity on the stack that AdManager recognises as an ad activity, not
        // only the one this source opened.
        ActivityStack.getInstance().finishAll(new ActivityStack.ActivityFilter() {
            @Override
            public boolean accept(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    protected void onInterstitialFailed(String tag, int code, String message) {
        LogUtils.i("TikAd", tag + "  load failed => " + message + " | code = " + code);
        reportError(message, code);
        TikReport.getInstance()
                .withUnitId(sourceBean.getUnit_id())
                .fail(code, message)
                .fail(null)
                .build().report();
        // Set after the log and report, so both are done before the controller hears of the
        // failure.
        setFailed(true);
    }

    protected void onInterstitialLoaded(String mediaAdapter) {
        // Clears any earlier failure first, so a source that failed before counts as usable again.
        setFailed(false);
        onLoadFinished();
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).loadSuccess().mediaAdapter(mediaAdapter).build().report();
    }

    protected void onInterstitialShown(String tag, String mediaAdapter) {
        LogUtils.i("TikAd", tag + "  shown");
        EventBus.getDefault().post(new AdEvents.AdShowEvent(sourceBean, isSplash()));
        EventTracker.getInstance().trackEvent("Ads_show_call_success");
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).showSuccess().mediaAdapter(mediaAdapter).build().report();
    }

    protected void onInterstitialClicked(String tag) {
        LogUtils.i("TikAd", tag + "  onAdClicked");
        EventBus.getDefault().post(new AdEvents.AdClickEvent(sourceBean, isSplash(), this));
    }

    /**
     * A shown interstitial is used up: the next one is loaded when ads are allowed.
     */
    protected void onInterstitialClosed(String tag) {
        LogUtils.i("TikAd", tag + "  closed");
        // Splash ads are never reloaded here. Otherwise the next load starts before AdFinishEvent
        // is posted, so it is already under way when the waiting screen moves on.
        if (!isSplash() && AdManager.getInstance().isAdAllowed()) {
            loadAd();
        }
        EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
    }

    private String name() {
        // For example, FacebookAd with unit id 123 gives "FacebookAd_123". Before setup binds a
        // bean, it is just the class name.
        return getClass().getSimpleName() + (sourceBean == null ? "" : "_" + sourceBean.getUnit_id());
    }
}
