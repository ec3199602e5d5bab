/*
 * Handles a failed ad-config request by falling back to AdManager's default ads. Any exception
 * from that fallback is only logged, so this consumer never throws.
 */
package com.melnovio.common.adcontrol;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;

/**
 * No cached ad config: the bundled ad_config.json is used instead.
 */
public class AdsErrorConsumer implements ErrorConsumer {

    private final AdManager adManager;

    public AdsErrorConsumer(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void accept(ErrorWrapper error) {
        try {
            adManager.loadDefaultAds(error);
        } catch (Exception e) {
            LogUtils.w("load default ads error => " + e);
        }
    }
}
