/*
 * Immutable event objects that ad sources post on the EventBus, so screens can react to a click, a
 * finish (closed or not shown), a show or a successful load without holding the sources. Each
 * carries the config bean of the source involved. The first three also carry a splash flag; the
 * load event carries the placement name instead.
 */
package com.melnovio.common.adcontrol;

import com.melnovio.common.ad.entity.AdsInfo;

/**
 * Ad events posted on EventBus by the sources.
 */
public class AdEvents {

    public static class AdClickEvent {
        public final AdsInfo.AdListBean.AdSourceBean sourceBean;
        public final boolean isSplash;
        /**
         * Gives a subscriber the source that was clicked, not only its config bean.
         */
        public final AdSource source;

        public AdClickEvent(AdsInfo.AdListBean.AdSourceBean sourceBean, boolean isSplash, AdSource source) {
            this.sourceBean = sourceBean;
            this.isSplash = isSplash;
            this.source = source;
        }
    }

    /**
     * The ad was closed (or could not be shown): the screen waiting on it moves on.
     */
    public static class AdFinishEvent {
        public final AdsInfo.AdListBean.AdSourceBean sourceBean;
        public final boolean isSplash;

        public AdFinishEvent(AdsInfo.AdListBean.AdSourceBean sourceBean, boolean isSplash) {
            this.sourceBean = sourceBean;
            this.isSplash = isSplash;
        }
    }

    public static class AdShowEvent {
        public final AdsInfo.AdListBean.AdSourceBean sourceBean;
        public final boolean isSplash;

        public AdShowEvent(AdsInfo.AdListBean.AdSourceBean sourceBean, boolean isSplash) {
            this.sourceBean = sourceBean;
            this.isSplash = isSplash;
        }
    }

    public static class AdLoadSuccessEvent {
        public final AdsInfo.AdListBean.AdSourceBean sourceBean;
        /**
         * A placement name instead of a splash flag, so a screen can check whether the load
         * belongs to its own placement.
         */
        public final String placement;

        public AdLoadSuccessEvent(AdsInfo.AdListBean.AdSourceBean sourceBean, String placement) {
            this.sourceBean = sourceBean;
            this.placement = placement;
        }
    }
}
