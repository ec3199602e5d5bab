package com.tordevio.billingclient.util;

import com.android.billingclient.api.Purchase;
import com.tordevio.core.log.LogUtils;

/**
 * Callbacks of GoogleBillingUtil. Subclasses override what they handle and call super.
 */
public abstract class BillingListener {

    /**
     * A billing step failed with a BillingClient response code. The base only logs it.
     */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean forceDismissLoading) {
        LogUtils.e(this, "billing " + tag + " failed, responseCode = " + responseCode);
    }

    /**
     * A purchase update ended paid. The base only logs it.
     */
    public void onPurchaseSuccess(Purchase purchase) {
        LogUtils.i(this, "billing purchase success => " + purchase);
    }
}
