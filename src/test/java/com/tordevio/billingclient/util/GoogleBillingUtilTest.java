/*
 * Robolectric test for GoogleBillingUtil's failure paths against a BillingClient whose inventory
 * is set up front. It clears the singleton by reflection, then checks three stages: before
 * connect, a purchase fails and a query returns null. After connect, the known subscription is
 * found and an unknown one fails. After onDestroy, queries return null again. Each failure must
 * reach the listener's onFail as its tag and response code, in order.
 */
package com.tordevio.billingclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The failure paths of the billing util that the purchase flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingUtilTest {

    @Test
    public void failuresReachListenersAndDestroyEndsTheConnection() throws Exception {
        // The singleton outlives a single test, so nulling its private field makes getInstance
        // build a fresh one.
        Field f = GoogleBillingUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> fails = new ArrayList<>();
        BillingListener listener = new BillingListener() {
            @Override
            public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean force) {
                fails.add(tag + ":" + responseCode);
            }
        };
        SkuDetails monthly = new SkuDetails("{\"productId\":\"sub_monthly\",\"type\":\"subs\"}");
        Purchase owned = new Purchase("{\"productId\":\"sub_monthly\",\"purchaseToken\":\"tok\"}", "sig");
        // The client is seeded with one subscription and one owned purchase under the same product
        // id.
        BillingClient.setTestInventory(Collections.singletonList(monthly), Collections.singletonList(owned));
        GoogleBillingUtil util = GoogleBillingUtil.getInstance().addListener(activity, listener).build(activity);

        // before the connection is up nothing can be bought or queried
        util.purchaseSubs(activity, "sub_monthly", "7", "", "");
        assertNull(util.queryPurchasesSubs(activity));

        // Registers sub_monthly as a subscription id before connecting.
        GoogleBillingUtil.setSkus(null, new String[]{"sub_monthly"});
        util.connect(activity);
        // Idling runs the posted connection callbacks, so the client is ready before the query.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sub_monthly", util.queryPurchasesSubs(activity).get(0).getSku());
        // An id outside the inventory is expected to fail with ITEM_UNAVAILABLE.
        util.purchaseSubs(activity, "sub_unknown", "7", "", "");
        assertEquals(List.of("PURCHASE:" + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                "PURCHASE:" + BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), fails);

        // After onDestroy the connection is gone, so the query is back to null.
        util.onDestroy(activity);
        assertNull(util.queryPurchasesSubs(activity));
    }
}
