package com.melnovio.common.adcontrol;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.TimeUtils;
import com.melnovio.common.ad.entity.AdsInfo;

/**
 * Holds the source's config bean and the time of its last load start, for the load and show logs.
 */
public abstract class AdSource implements BaseAdSource {

    protected AdsInfo.AdListBean.AdSourceBean sourceBean;
    private long loadStartTime;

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

    private String name() {
        return getClass().getSimpleName() + (sourceBean == null ? "" : "_" + sourceBean.getUnit_id());
    }
}
