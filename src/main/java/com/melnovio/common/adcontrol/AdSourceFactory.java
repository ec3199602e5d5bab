/*
 * Chooses the ad source for the "back_home" placement, which this controller also reports as
 * preloadable. createSource() reads the bean's network type and ad type, and any combination it
 * does not handle yields null.
 */
package com.melnovio.common.adcontrol;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.entity.AdsInfo;

public class AdSourceFactory extends AdController {

    @Override
    protected BaseAdSource createSource(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        BaseAdSource adSource = null;
        LogUtils.i("new  Splash Ad type is " + sourceBean.getType());
        if ("facebook".equalsIgnoreCase(sourceBean.getType())) {
            adSource = new com.melnovio.common.adcontrol.FacebookAd(context, "back_home", this);
        } else if ("pangle".equalsIgnoreCase(sourceBean.getType()) && !AdManager.getInstance().isPgnIdEmpty()) {
            // Reached only when AdManager reports a Pangle id. Without one, a Pangle bean falls to
            // the last branch, where an interstitial becomes an InterstitialAd. A Pangle bean that
            // is not an interstitial yields null either way.
            if ("interstitial".equalsIgnoreCase(sourceBean.getAd_type())) {
                return new PangleFullScreenAd(context, "back_home", this);
            }
        } else {
            if ("interstitial".equalsIgnoreCase(sourceBean.getAd_type())) {
                return new InterstitialAd(context, "back_home", this);
            }
        }
        return adSource;
    }

    @Override
    protected String getPlacement() {
        return "back_home";
    }

    @Override
    protected boolean supportsPreload() {
        return true;
    }
}
