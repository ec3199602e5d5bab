package com.melnovio.common.ad.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

/**
 * Ad configuration from GET /ads (or the bundled ad_config.json): one entry per placement, each
 * with its sources in priority order.
 */
public class AdsInfo extends BaseResponse {

    public List<AdListBean> ad_list;

    public List<AdListBean> getAd_list() {
        return ad_list;
    }

    public static class AdListBean {
        /**
         * splash, main, back_home or connect_result.
         */
        public String ad_place;
        public List<AdSourceBean> ad_source;

        public String getAd_place() {
            return ad_place;
        }

        public List<AdSourceBean> getAd_source() {
            return ad_source;
        }

        /**
         * Sorted by priority, lowest first, so index 0 is tried first.
         */
        public static class AdSourceBean implements Comparable<AdSourceBean> {
            /**
             * facebook, pangle or admob.
             */
            public String type;
            /**
             * interstitial, native or app_open.
             */
            public String ad_type;
            public String unit_id;
            public int priority;
            public AdConfigBean ad_config;

            public String getType() {
                return type;
            }

            public String getAd_type() {
                return ad_type;
            }

            public String getUnit_id() {
                return unit_id;
            }

            public int getPriority() {
                return priority;
            }

            public AdConfigBean getAd_config() {
                return ad_config;
            }

            @Override
            public int compareTo(AdSourceBean o) {
                return Integer.compare(priority, o.priority);
            }

            /**
             * Native layout and which of its assets are registered.
             */
            public static class AdConfigBean {
                /**
                 * 0 = style_1, 1 = style_2, 3 = connect_result, other = style_3.
                 */
                public int native_type;
                public boolean is_logo_enable;
                public boolean is_title_enable;
                public boolean is_content_enable;
                public boolean is_callto_enable;

                public int getNative_type() {
                    return native_type;
                }

                public boolean isIs_logo_enable() {
                    return is_logo_enable;
                }

                public boolean isIs_title_enable() {
                    return is_title_enable;
                }

                public boolean isIs_content_enable() {
                    return is_content_enable;
                }

                public boolean isIs_callto_enable() {
                    return is_callto_enable;
                }
            }
        }
    }
}
