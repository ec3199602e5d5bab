// Stand-in for Google Play Billing Library 3.0 (com.android.billingclient:billing): the BillingClient members the
// app calls. There is no Play Store here, so nobody can pay: a billing flow ends unpaid (USER_CANCELED) unless a
// test's own call has set the purchase it ends with (setTestNextPurchase). The account's products and owned
// purchases are empty unless a test's own call sets them (setTestInventory).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
    }

    /** Not in the real library: the store's side, which only a test sets. */
    private static final List<SkuDetails> storeSkuDetails = new ArrayList<>();
    private static final List<Purchase> storePurchases = new ArrayList<>();
    private static Purchase nextPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    /** Not in the real library: sets the products the store offers and the purchases the account owns. */
    public static synchronized void setTestInventory(List<SkuDetails> skuDetails, List<Purchase> purchases) {
        storeSkuDetails.clear();
        storeSkuDetails.addAll(skuDetails);
        storePurchases.clear();
        storePurchases.addAll(purchases);
    }

    /** Not in the real library: the next launched flow ends paid with this purchase, which the account then owns. */
    public static synchronized void setTestNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    private static synchronized Purchase takeNextPurchase() {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase != null) {
            storePurchases.add(purchase);
        }
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(storePurchases));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : storeSkuDetails) {
                if (params.getSkusList().contains(details.getSku()) && params.getSkuType().equals(details.getType())) {
                    found.add(details);
                }
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> listener.onSkuDetailsResponse(new BillingResult(code, ""), code == BillingResponseCode.OK ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.getSkuDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no SkuDetails");
        }
        // a replacement names an owned subscription: its SKU and the token of its purchase
        if (params.getOldSku() != null && !owns(params.getOldSku(), params.getOldSkuPurchaseToken())) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "old SKU not owned");
        }
        Purchase bought = takeNextPurchase();
        if (bought != null) {
            main.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(bought)));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        // no store UI and no payment method: the user leaves the flow without paying
        main.post(() -> purchasesListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "no payment"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static synchronized boolean owns(String sku, String purchaseToken) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getSku().equals(sku) && purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code, params.getPurchaseToken())));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
