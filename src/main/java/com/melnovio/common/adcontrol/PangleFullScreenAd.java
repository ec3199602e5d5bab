/*
 * Wraps a Pangle full-screen video ad as an ad source. The constructor creates the SDK loader,
 * setup() builds the AdSlot and both listeners, and loadAd() does nothing until setup() has run
 * with a bean. A loaded ad stays in fullScreenAd until the user closes it. Closing clears it,
 * posts a finish event and, outside splash and when AdManager allows ads, starts the next load.
 * Load and show steps are also reported to TikReport, and clicks, shows and finishes go out on
 * EventBus.
 */
package com.melnovio.common.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;

public class PangleFullScreenAd extends AdSource {
    private String placement;
    private AdController controller;
    private FullScreenLoadListener loadListener;
    private FullScreenInteractionListener interactionListener;
    private boolean failed;
    private TTAdNative adNative;
    /**
     * Set only by a successful load callback and cleared when the ad closes; isLoaded() simply
     * tests it for non-null.
     */
    private TTFullScreenVideoAd fullScreenAd;
    private AdSlot adSlot;
    private Context context;

    public PangleFullScreenAd(Context context, String placement, AdController controller) {
        this.placement = placement;
        this.controller = controller;
        this.context = context;
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    /**
     * Finishes every activity in the stack that AdManager identifies as an ad activity; the ad
     * object itself is left alone.
     */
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
    public boolean isLoaded() {
        LogUtils.i("TikAd", "isLoaded => " + (fullScreenAd != null));
        return fullScreenAd != null;
    }

    @Override
    public void loadAd() {
        // adSlot and loadListener exist only after setup() has run with a bean. No check for an ad
        // already held is made, so each call that passes this guard issues a request.
        if (adSlot == null || loadListener == null) {
            return;
        }
        TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().loadStart(sourceBean, placement);
        onLoadStart();
        adNative.loadFullScreenVideoAd(adSlot, loadListener);
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean show() {
        // The context is cast to Activity both for the finishing check and to host the video, so
        // it has to be one. A finishing activity counts like a missing ad: a new load starts and
        // false is returned.
        if (isLoaded() && !((Activity) context).isFinishing()) {
            LogUtils.i("show ad");
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).start().show(sourceBean, placement);
            onShowStart();
            fullScreenAd.showFullScreenVideoAd((Activity) context);
            return true;
        }
        LogUtils.w("TikAd", "show ad but not any load....");
        loadAd();
        return false;
    }

    @Override
    public boolean isSplash() {
        return "splash".equals(placement);
    }

    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        // A null bean leaves adSlot and both listeners null, so loadAd() stays a no-op.
        if (sourceBean != null) {
            // Release builds use the configured unit id, and other builds use a fixed code id. The
            // listener tags follow the same choice.
            adSlot = new AdSlot.Builder()
                    .setCodeId(DebugFlags.isReleaseBuild() ? sourceBean.getUnit_id() : "945839881")
                    .setImageAcceptedSize(1080, 1920)
                    //支持DeepLink
                    .setSupportDeepLink(true)
                    .setOrientation(1)
                    .build();
            loadListener = new FullScreenLoadListener("Pgn_FullScreen_" + (DebugFlags.isReleaseBuild() ? sourceBean.getUnit_id() : "945839881"));
            interactionListener = new FullScreenInteractionListener("Pgn_FullScreen_" + (DebugFlags.isReleaseBuild() ? sourceBean.getUnit_id() : "945839881"));
        }
    }

    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            controller.notifyStateChanged();
        }
    }

    class FullScreenLoadListener implements TTAdNative.FullScreenVideoAdListener {

        String tag;

        public FullScreenLoadListener(String tag) {
            this.tag = tag;
        }

        /**
         * Only code 20001 marks the source failed and notifies the controller. Every error still
         * goes to reportError and to a TikReport failure.
         */
        @Override
        public void onError(int code, String message) {
            LogUtils.i("TikAd", tag + "  onNoAD => " + message + " | code = > " + code);
            if (code == 20001) {
                setFailed(true);
            }
            reportError(message, code);
            TikReport.getInstance()
                    .withUnitId(sourceBean.getUnit_id())
                    .fail(code, message)
                    .fail(null)
                    .build().report();
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
            // A null ad counts as a failure. Otherwise the interaction listener is attached as the
            // ad is stored, so later shows report to it.
            if (ttFullScreenVideoAd == null) {
                setFailed(true);
                return;
            }
            setFailed(false);
            if (ttFullScreenVideoAd != null) {
                fullScreenAd = ttFullScreenVideoAd;
                fullScreenAd.setFullScreenVideoAdInteractionListener(interactionListener);
            }
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).loadSuccess().mediaAdapter("pgn_video_ad").build().report();
        }

        @Override
        public void onFullScreenVideoCached() {

        }

    }

    class FullScreenInteractionListener implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        String tag;

        public FullScreenInteractionListener(String tag) {
            this.tag = tag;
        }

        /**
         * Splash placements get no reload here. Clearing fullScreenAd makes isLoaded() false until
         * the new load delivers an ad.
         */
        @Override
        public void onAdClose() {
            if (!isSplash() && AdManager.getInstance().isAdAllowed()) {
                loadAd();
            }
            fullScreenAd = null;
            LogUtils.i("TikAd", tag + "  onADDismiss");
            EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
        }

        /**
         * Each show is announced on EventBus and counted both in analytics and in TikReport.
         */
        @Override
        public void onAdShow() {
            LogUtils.i("TikAd", tag + "  onADShow");
            EventBus.getDefault().post(new AdEvents.AdShowEvent(sourceBean, isSplash()));
            EventTracker.getInstance().trackEvent("Ads_show_call_success");
            TikReport.getInstance().withUnitId(sourceBean.getUnit_id()).showSuccess().mediaAdapter("pgn_video_ad").build().report();
        }

        /**
         * A click on the video bar is what posts the click event for this source.
         */
        @Override
        public void onAdVideoBarClick() {
            LogUtils.i("TikAd", tag + "  onADClicked  ");
            EventBus.getDefault().post(new AdEvents.AdClickEvent(sourceBean, isSplash(), PangleFullScreenAd.this));
        }

        @Override
        public void onSkippedVideo() {
            LogUtils.i("TikAd", tag + "  onSkippedVideo");
        }

        @Override
        public void onVideoComplete() {
            LogUtils.i("TikAd", tag + "  onVideoComplete");
        }
    }
}
