package com.melnovio.common.adcontrol;

import android.widget.FrameLayout;

import com.melnovio.common.ad.entity.AdsInfo;

/**
 * One ad source of a placement, as AdController drives it through its waterfall.
 */
public interface BaseAdSource {

    void setup(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout container);

    void loadAd();

    boolean isLoaded();

    boolean isFailed();

    void setFailed(boolean failed);

    boolean show();

    boolean isSplash();

    void close();

    void release();
}
