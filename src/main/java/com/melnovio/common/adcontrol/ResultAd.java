package com.melnovio.common.adcontrol;

import android.content.Context;

import com.melnovio.common.ad.entity.AdsInfo;

/**
 * Native ad on the connect-result screen. It loads on the first show (or refresh) and
 * AdLoadSuccessEvent tells the screen to show again.
 */
public class ResultAd extends AdController {

    @Override
    protected BaseAdSource createSource(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        if ("native".equalsIgnoreCase(sourceBean.getAd_type())) {
            return new NativeAdProvider(context, getPlacement(), this);
        }
        return null;
    }

    @Override
    protected String getPlacement() {
        return "connect_result";
    }

    @Override
    protected boolean supportsPreload() {
        return false;
    }
}
