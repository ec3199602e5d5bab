/*
 * Wraps one shared Google Play BillingClient for subscriptions. setSkus stores the subscription
 * SKUs, and connect builds the client and, once it is connected, loads their SkuDetails into
 * skuDetailsList. purchaseSubs looks a SKU up in that list before launching the billing flow.
 * Results arrive in onPurchasesUpdated, which acknowledges new purchases and reports them to the
 * listeners. Activities register with addListener and release with onDestroy, and the client is
 * ended when the last activity listener is removed.
 */
package com.tordevio.billingclient.util;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.tordevio.core.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play subscriptions over one BillingClient: connect, query the subscription SKUs, launch a purchase and
 * query the owned subscriptions. Failures go to the listeners as onFail with the step's tag, each paid purchase as
 * onPurchaseSuccess.
 */
public class GoogleBillingUtil {

    private static final String TAG = "GoogleBillingUtil";

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile GoogleBillingUtil instance;

    /**
     * Only subscriptions are sold, so the in-app SKUs given to setSkus are not queried.
     */
    private static String[] subsSkus = new String[0];

    /**
     * Tells onFail which step failed: SETUP from connect, QUERY from the SKU details query,
     * PURCHASE from purchaseSubs or onPurchasesUpdated, and ACKNOWLEDGE from acknowledgePurchase.
     */
    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE, ACKNOWLEDGE
    }

    private BillingClient billingClient;
    private BillingListener listener;
    /**
     * Keyed by activity, so a second addListener for the same activity replaces the first one. The
     * client stays alive in onDestroy while this map is not empty.
     */
    private final Map<Activity, BillingListener> activityListeners = new HashMap<>();
    /**
     * Holds the SkuDetails from the last successful query, and purchaseSubs can only buy a SKU
     * found here.
     */
    private final List<SkuDetails> skuDetailsList = new ArrayList<>();

    private GoogleBillingUtil() {
    }

    public static GoogleBillingUtil getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (GoogleBillingUtil.class) {
                if (instance == null) {
                    instance = new GoogleBillingUtil();
                }
            }
        }
        return instance;
    }

    public static void setSkus(String[] inAppSkus, String[] subsSkus) {
        // The array is copied, so later changes to the caller's array have no effect, and null
        // keeps the current SKUs. connect reads them when it queries details, so this must be
        // called before connect.
        if (subsSkus != null) {
            GoogleBillingUtil.subsSkus = subsSkus.clone();
        }
    }

    public GoogleBillingUtil addListener(Activity activity, BillingListener listener) {
        activityListeners.put(activity, listener);
        return this;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public GoogleBillingUtil build(Activity activity) {
        // The client is created once, from the application context, so it does not hold on to the
        // activity. It is reused until onDestroy sets it to null, and purchase updates are routed
        // to onPurchasesUpdated.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        }
        return this;
    }

    /**
     * Connects if needed, then queries the subscription SKUs so that purchaseSubs can find their details.
     */
    public GoogleBillingUtil connect(Activity activity) {
        build(activity);
        // When the client is already connected, the details are simply queried again.
        if (billingClient.isReady()) {
            querySubsSkuDetails();
            return this;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details are queried only after a successful setup, because the query needs a
                // ready client.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySubsSkuDetails();
                } else {
                    fail(GoogleBillingListenerTag.SETUP, billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged. Because connect checks isReady, a later connect call starts a new
                // connection.
                LogUtils.w(TAG, "billing service disconnected");
            }
        });
        return this;
    }

    private void querySubsSkuDetails() {
        // With no SKUs set there is nothing to query, and skuDetailsList keeps what it had.
        if (subsSkus.length == 0) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(subsSkus))
                .setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                fail(GoogleBillingListenerTag.QUERY, billingResult);
                return;
            }
            LogUtils.i(TAG, "subs skuDetails = " + list.size());
            // A failed query leaves the previous details in place; a successful one replaces them
            // rather than merging.
            skuDetailsList.clear();
            skuDetailsList.addAll(list);
        });
    }

    /**
     * Launches the purchase of sku. With an old SKU and its purchase token, the new subscription replaces the old.
     */
    public void purchaseSubs(Activity activity, String sku, String userId, String oldSku, String oldPurchaseToken) {
        SkuDetails details = null;
        for (SkuDetails d : skuDetailsList) {
            if (d.getSku().equals(sku)) {
                details = d;
            }
        }
        if (billingClient == null || !billingClient.isReady() || details == null) {
            LogUtils.e(TAG, "purchaseSubs " + sku + ": not connected or no details");
            // If the client is ready but has no details for the SKU (for example, it was not in
            // subsSkus or the query failed), the code is ITEM_UNAVAILABLE. Otherwise it is
            // SERVICE_DISCONNECTED.
            notifyFail(GoogleBillingListenerTag.PURCHASE, billingClient != null && billingClient.isReady()
                    ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedAccountId(userId);
        // The old subscription is replaced only when both the old SKU and its token are non-empty.
        // If either is missing, this is a plain new purchase.
        if (!TextUtils.isEmpty(oldSku) && !TextUtils.isEmpty(oldPurchaseToken)) {
            builder.setOldSku(oldSku, oldPurchaseToken);
        }
        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        // Only a failure to launch is reported here; the outcome of the purchase arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(GoogleBillingListenerTag.PURCHASE, result);
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or OK with no list, is reported as a PURCHASE failure.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(GoogleBillingListenerTag.PURCHASE, billingResult);
            return;
        }
        // a purchase that is not acknowledged within three days is refunded
        for (Purchase purchase : purchases) {
            LogUtils.i(TAG, "purchased " + purchase);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                // The acknowledgement runs asynchronously, and a failure is reported later with
                // the ACKNOWLEDGE tag.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(GoogleBillingListenerTag.ACKNOWLEDGE, result);
                    }
                });
            }
            // Listeners hear of every PURCHASED purchase, including ones already acknowledged, at
            // once and without waiting for the acknowledgement. PENDING purchases get no callback.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (BillingListener l : listeners()) {
                    l.onPurchaseSuccess(purchase);
                }
            }
        }
    }

    /**
     * The owned subscriptions, or null while billing is not connected.
     */
    public List<Purchase> queryPurchasesSubs(Activity activity) {
        if (billingClient == null || !billingClient.isReady()) {
            return null;
        }
        // This is the client's cached, synchronous query, and it runs only while the client is
        // ready.
        return billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }

    public void onDestroy(Activity activity) {
        activityListeners.remove(activity);
        // The listener set by setListener does not keep the client alive. Once it is ended here,
        // the next connect builds a new client and queries the details again.
        if (activityListeners.isEmpty() && billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            skuDetailsList.clear();
        }
    }

    private void fail(GoogleBillingListenerTag tag, BillingResult result) {
        LogUtils.e(TAG, tag + " failed: " + result.getResponseCode() + " " + result.getDebugMessage());
        notifyFail(tag, result.getResponseCode());
    }

    private void notifyFail(GoogleBillingListenerTag tag, int responseCode) {
        for (BillingListener l : listeners()) {
            l.onFail(tag, responseCode, true);
        }
    }

    /**
     * Activity listeners come first in map order, then the global one. Because this is a set, a
     * listener registered more than once is called only once.
     */
    private Set<BillingListener> listeners() {
        Set<BillingListener> all = new LinkedHashSet<>(activityListeners.values());
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }
}
