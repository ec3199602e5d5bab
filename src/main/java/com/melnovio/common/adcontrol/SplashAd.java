package com.melnovio.common.adcontrol;

import android.app.Activity;
import android.content.Context;

import com.melnovio.common.ad.entity.AdsInfo;

/**
 * Splash placement: an AdMob app-open ad (needs the splash Activity) or a native ad in the splash
 * container.
 */
public class SplashAd extends AdController {

    @Override
    protected BaseAdSource createSource(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        if ("app_open".equalsIgnoreCase(sourceBean.getAd_type()) && context instanceof Activity) {
            return new SplashAppOpenAd((Activity) context, this);
        } else if ("native".equalsIgnoreCase(sourceBean.getAd_type())) {
            return new NativeAdProvider(context, getPlacement(), this);
        }
        return null;
    }

    @Override
    protected String getPlacement() {
        return "splash";
    }

    @Override
    protected boolean supportsPreload() {
        return true;
    }
}
