/*
 * Loads Google native ads for one placement and renders them into a container given at setup.
 * setup() binds the source bean, picks the ad unit and builds the AdLoader, so it has to run
 * before loadAd(). Each ad the loader delivers lands in nativeAd, while NativeAdListener turns
 * load results into analytics, EventBus events and the failed flag that notifies the controller.
 * show() inflates a layout chosen by the config's native type, binds the ad into it and swaps it
 * into the container, tracking the on-screen ad separately in shownAd.
 */
package com.melnovio.common.adcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.TimeUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.R;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.widget.RadiuImageView;

import org.greenrobot.eventbus.EventBus;

public class NativeAdProvider extends AdSource {

    private NativeAdListener adListener;
    private Context context;
    private AdLoader.Builder adLoaderBuilder;
    private AdLoader adLoader;
    /**
     * Newest ad from the loader; after show() it is the same object as shownAd until another ad
     * arrives.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Ad whose view is in the container, kept apart from nativeAd so a later load does not destroy
     * what is on screen.
     */
    private UnifiedNativeAd shownAd;
    private FrameLayout container;
    private String placement;
    private AdController controller;
    /**
     * Set true by a load error and false by a load success, both through setFailed().
     */
    private boolean failed;

    public NativeAdProvider(final Context context, String placement, AdController controller) {
        this.context = context;
        this.placement = placement;
        this.controller = controller;
    }

    /**
     * Uses the adLoaderBuilder created in setup(), so it runs only from there. Video starts muted
     * and the AdChoices icon sits top right, and the resulting adLoader is what loadAd() calls.
     */
    private void buildAdLoader() {
        adLoaderBuilder.forUnifiedNativeAd(unifiedNativeAd -> {
            LogUtils.i("forUnifiedNativeAd !!! ");
            // An ad replaced before it was shown is destroyed; the one on screen stays until
            // show() puts the next one up.
            if (nativeAd != null && nativeAd != shownAd) {
                nativeAd.destroy();
            }
            nativeAd = unifiedNativeAd;
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
        adLoaderBuilder.withNativeAdOptions(adOptions);
        adLoader = adLoaderBuilder.build();
    }

    /**
     * Destroys and drops nativeAd, which may be the very ad on screen; the container and shownAd
     * are left as they are.
     */
    @Override
    public void close() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Besides a context and a pending ad, AdManager must allow a native ad at the current time. A
     * fresh ad can therefore still count as not loaded, which lets loadAd() request another.
     */
    @Override
    public boolean isLoaded() {
        return context != null && nativeAd != null && AdManager.getInstance().canShowNativeAd(TimeUtils.currentTimeMillis());
    }

    @Override
    public void loadAd() {
        // With no bean there is nothing set up to request, and an ad that isLoaded() accepts needs
        // no replacement.
        if (sourceBean == null || isLoaded()) {
            LogUtils.i("loadAd but mAd = " + nativeAd + " | sourceBean = " + sourceBean);
            return;
        }
        LogUtils.i("loadAd");
        onLoadStart();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean show() {
        // Any missing piece means nothing is shown and the caller gets false. A load is started
        // only while the context exists, which release() clears.
        if (nativeAd == null || sourceBean == null || container == null || context == null) {
            if (context != null) {
                loadAd();
            }
            return false;
        }
        UnifiedNativeAdView adView;
        // native_type 0 uses style 1, 1 uses style 2 and 3 uses the connect-result layout. Type 2,
        // any other value or a missing config fall back to style 3.
        if (sourceBean.getAd_config() != null && sourceBean.getAd_config().getNative_type() == 0) {
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_style_1, null);
        } else if (sourceBean.getAd_config() != null && sourceBean.getAd_config().getNative_type() == 1) {
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_style_2, null);
        } else if(sourceBean.getAd_config() != null && sourceBean.getAd_config().getNative_type()==3){
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_connect_result, null);
        }else {
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_style_3, null);
        }
        bindNativeView(nativeAd, adView);
        container.removeAllViews();
        container.addView(adView);
        // The old on-screen ad is destroyed only after its view has left the container. It is not
        // destroyed when it is the same object shown again, as with two show() calls and no load
        // between them.
        if (shownAd != null && shownAd != nativeAd) {
            shownAd.destroy();
        }
        shownAd = nativeAd;
        // Stamps the show time in AdManager, the same manager that isLoaded() consults with the
        // current time.
        AdManager.getInstance().saveNativeAdShowTime(TimeUtils.currentTimeMillis());
        return true;
    }

    /**
     * Does the cleanup only when both an ad and a container exist, and shownAd is not destroyed
     * here. Nulling the context makes isLoaded() false and keeps show() from starting loads.
     */
    @Override
    public void release() {
        if (nativeAd != null && container != null) {
            container.removeAllViews();
            nativeAd.destroy();
            nativeAd = null;
        }
        context = null;
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(placement);
    }

    /**
     * Creates adLoaderBuilder, adListener and, through buildAdLoader(), adLoader. Calling it again
     * replaces all three and the container.
     */
    @Override
    public void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container) {
        super.bindSourceBean(sourceBean);
        this.container = container;
        // Release builds use the configured unit id, and all other builds use the test unit. The
        // listener tag follows the same split: unit id in release, priority otherwise.
        if (DebugFlags.isReleaseBuild()) {
            adLoaderBuilder = new AdLoader.Builder(context, sourceBean.getUnit_id());
            adListener = new NativeAdListener("Admob_Main_" + sourceBean.getUnit_id());
        } else {
            // Google's public test unit for native ads
            adLoaderBuilder = new AdLoader.Builder(context, "ca-app-pub-3940256099942544/2247696110");
            adListener = new NativeAdListener("Admob_Main_Test_" + sourceBean.getPriority());
        }
        adLoaderBuilder.withAdListener(adListener);
        buildAdLoader();
    }

    /**
     * Each call with true notifies the controller, even when the source has already failed; false
     * only clears the flag.
     */
    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            controller.notifyStateChanged();
        }
    }

    /**
     * Registers the asset views that the config enables, fills every asset from the ad and hides
     * the views whose asset is missing. For native_type 1 the icon, headline and call to action
     * are mirrored into a second set of views (logo, title, install).
     */
    @SuppressLint("CutPasteId")
    private void bindNativeView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Splash placements move the container below the status bar; the cast expects the
        // container's parent to give it FrameLayout params.
        if (isSplash()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            layoutParams.topMargin = DisplayUtils.getStatusBarHeight(context);
            container.setLayoutParams(layoutParams);
        }

        // The flags decide only which views are registered with the ad. The filling below sets the
        // same views whether or not they were registered.
        if (sourceBean.getAd_config().isIs_logo_enable()) {
            adView.setIconView(adView.findViewById(R.id.iv_app_icon));
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.setStarRatingView(adView.findViewById(R.id.iv_logo));
            }
        }
        // The media view is registered whatever the flags say.
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        if (sourceBean.getAd_config().isIs_title_enable()) {
            adView.setHeadlineView(adView.findViewById(R.id.tv_ad_headline));
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.setPriceView(adView.findViewById(R.id.tv_ad_title));
            }
        }
        if (sourceBean.getAd_config().isIs_content_enable()) {
            adView.setBodyView(adView.findViewById(R.id.tv_body));
        }
        if (sourceBean.getAd_config().isIs_callto_enable()) {
            adView.setCallToActionView(adView.findViewById(R.id.btn_callto));
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.setStoreView(adView.findViewById(R.id.btn_install));
            }
        }

        // Missing assets use INVISIBLE rather than GONE, so the layout keeps their space.
        if (nativeAd.getIcon() != null) {
            ((RadiuImageView) adView.findViewById(R.id.iv_app_icon)).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.findViewById(R.id.iv_app_icon).setVisibility(View.VISIBLE);
            if (sourceBean.getAd_config().getNative_type() == 1) {
                ((RadiuImageView) adView.findViewById(R.id.iv_logo)).setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        } else {
            adView.findViewById(R.id.iv_app_icon).setVisibility(View.INVISIBLE);
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
            }
        }

        // TextUtils.isEmpty also hides an empty headline, while the body and call to action below
        // are hidden only when null.
        if (!TextUtils.isEmpty(nativeAd.getHeadline())) {
            ((TextView) adView.findViewById(R.id.tv_ad_headline)).setText(nativeAd.getHeadline());
            adView.findViewById(R.id.tv_ad_headline).setVisibility(View.VISIBLE);
            if (sourceBean.getAd_config().getNative_type() == 1) {
                ((TextView) adView.findViewById(R.id.tv_ad_title)).setText(nativeAd.getHeadline());
                adView.findViewById(R.id.tv_ad_title).setVisibility(View.VISIBLE);
            }
        } else {
            adView.findViewById(R.id.tv_ad_headline).setVisibility(View.INVISIBLE);
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.findViewById(R.id.tv_ad_title).setVisibility(View.INVISIBLE);
            }
        }

        if (nativeAd.getMediaContent() != null) {
            ((MediaView) adView.findViewById(R.id.ad_media)).setMediaContent(nativeAd.getMediaContent());
            adView.findViewById(R.id.ad_media).setVisibility(View.VISIBLE);
        } else {
            adView.findViewById(R.id.ad_media).setVisibility(View.INVISIBLE);
        }
        if (nativeAd.getBody() == null) {
            adView.findViewById(R.id.tv_body).setVisibility(View.INVISIBLE);
        } else {
            adView.findViewById(R.id.tv_body).setVisibility(View.VISIBLE);
            ((TextView) adView.findViewById(R.id.tv_body)).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.findViewById(R.id.btn_callto).setVisibility(View.INVISIBLE);
            if (sourceBean.getAd_config().getNative_type() == 1) {
                adView.findViewById(R.id.btn_install).setVisibility(View.INVISIBLE);
            }
        } else {
            adView.findViewById(R.id.btn_callto).setVisibility(View.VISIBLE);
            ((Button) adView.findViewById(R.id.btn_callto)).setText(nativeAd.getCallToAction());
            if (sourceBean.getAd_config().getNative_type() == 1) {
                ((Button) adView.findViewById(R.id.btn_install)).setText(nativeAd.getCallToAction());
            }
        }

        ((MediaView) adView.findViewById(R.id.ad_media)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Images that the MediaView adds are center-cropped to fill it; after release()
                // the null context skips this.
                if (child instanceof ImageView && context != null) {
                    ImageView imageView = (ImageView) child;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        // Keep the icon/logo pinned near the bottom edge of the media view once it is laid out
        if (sourceBean.getAd_config().getNative_type() == 1 || sourceBean.getAd_config().getNative_type() == 2) {
            // Runs on every layout pass, so the margin follows the media height. Example: media
            // 200 dp tall at density 2 gives 400 px − 88 px = 312 px. Setting the layout params asks
            // for another layout, so they are set only when the margin changes.
            adView.findViewById(R.id.ad_media).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                int topMargin = adView.findViewById(R.id.ad_media).getHeight() - DisplayUtils.dpToPx(44.0F);
                // Type 2 offsets the app icon and type 1 the separate logo view; both casts expect
                // a RelativeLayout parent.
                if (sourceBean.getAd_config().getNative_type() == 2) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.findViewById(R.id.iv_app_icon).getLayoutParams();
                    if (layoutParams.topMargin != topMargin) {
                        layoutParams.topMargin = topMargin;
                        adView.findViewById(R.id.iv_app_icon).setLayoutParams(layoutParams);
                    }
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.findViewById(R.id.iv_logo).getLayoutParams();
                    if (layoutParams.topMargin != topMargin) {
                        layoutParams.topMargin = topMargin;
                        adView.findViewById(R.id.iv_logo).setLayoutParams(layoutParams);
                    }
                }
            });
        }

        // The connect-result layout (type 3) gets no close handler. For the other layouts the
        // close button posts a finish event for non-splash placements and then calls
        // adListener.onAdClosed() directly, which only logs.
        if(sourceBean.getAd_config().getNative_type() != 3){
            adView.findViewById(R.id.btn_close).setOnClickListener(v -> {
                if (nativeAd != null && adListener != null) {
                    if (!isSplash()) {
                        EventBus.getDefault().post(new AdEvents.AdFinishEvent(sourceBean, isSplash()));
                    }
                    adListener.onAdClosed();
                }
            });
        }

        // Attaches the ad once all asset views are registered and filled.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getVideoController();

        // The lifecycle callback only passes onVideoEnd to the base class.
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * AdMob callbacks for one loader. The tag names the unit, or the priority outside release
     * builds, in logs and analytics bundles.
     */
    class NativeAdListener extends AdListener {
        public String tag;

        public NativeAdListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdClicked() {
            // User clicked the ad.
            LogUtils.i(tag + " onAdClicked ");
            // Click analytics carry the tag, the user id and the IP from the app info. The
            // EventBus event carries this provider as well as the bean.
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppAdController.getInstance().getAppInfo().getIp());
            EventTracker.getInstance().trackEvent("Ads_click", bundle);
            EventBus.getDefault().post(new AdEvents.AdClickEvent(sourceBean, isSplash(), NativeAdProvider.this));
        }

        @Override
        public void onAdClosed() {
            LogUtils.i(tag + "  onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            Bundle bundle = new Bundle();
            // Splash and other placements log under different bundle keys. The error then goes to
            // reportError, and setFailed(true) notifies the controller.
            if (isSplash()) {
                bundle.putString("splashAd", tag);
                bundle.putString("splashAd_error", loadAdError.getMessage());
            } else {
                bundle.putString("mainAd", tag);
                bundle.putString("mainAd_error", loadAdError.getMessage());
            }
            EventTracker.getInstance().trackEvent("Ads_failures", bundle);
            reportError(loadAdError.getMessage(), loadAdError.getCode());
            setFailed(true);
        }

        @Override
        public void onAdImpression() {
            // The native ad was shown.
            LogUtils.i(tag + " onAdImpression ");
        }

        @Override
        public void onAdLeftApplication() {
            LogUtils.i(tag + " onAdLeftApplication ");
        }

        @Override
        public void onAdLoaded() {
            // The native ad was loaded successfully.
            LogUtils.i(tag + " onAdLoaded ");
            // Order on success: clear the failure flag, mark the load finished in the base class,
            // announce it on EventBus, then record with AdManager which unit loaded for this
            // placement.
            setFailed(false);
            onLoadFinished();
            EventBus.getDefault().post(new AdEvents.AdLoadSuccessEvent(sourceBean, placement));
            AdManager.getInstance().setSplashLoadFlag(placement, sourceBean.getUnit_id());
        }

        /**
         * Counts an Ads_show event, keyed by tag, when the SDK reports that the ad opened.
         */
        @Override
        public void onAdOpened() {
            LogUtils.i(tag + " onAdOpened ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            EventTracker.getInstance().trackEvent("Ads_show", bundle);
        }
    }
}
