package com.melnovio.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.api.ApiHostChecker;
import com.melnovio.common.api.ApiInitializer;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.user.UserManager;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubApiServer;

/** JOBS row 9: goods and prices, buying on the Google channel, the official link, restore and charge report. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    public static class PremiumActivity extends BaseTikActivity {
    }

    private StubApiServer server;
    private Application app;
    private PremiumActivity activity;
    private TextView month, yearly, yearlySale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FobApp.appContext = app;
        BaseApp.appContext2 = app;
        for (Class<?> c : new Class<?>[]{PayManager.class, SubscriptionGoodsManager.class, UserManager.class, GoogleBillingUtil.class}) {
            setStatic(c, "instance", null);
        }
        // the API host on a free port, so that parallel runs do not collide on the default one
        server = new StubApiServer(0, StubApiServer.DEFAULT_DATA).start();
        ApiInitializer.init(app);
        ApiHostChecker.init(app);
        setStatic(ApiHostChecker.class, "host", "http://127.0.0.1:" + server.getPort() + "/");
        activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        month = new TextView(activity);
        yearly = new TextView(activity);
        yearlySale = new TextView(activity);
        BillingClient.setTestInventory(Collections.emptyList(), Collections.emptyList());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The build's store channel, as the manifest's UMENG_CHANNEL gives it. */
    private void channel(String name) throws Exception {
        setStatic(DeviceInfoUtils.class, "channel", name);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static SkuDetails sku(String id) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"$1.00\","
                + "\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\"}");
    }

    /** The premium screen: prices bound from the server's goods, billing connected with their products. */
    private List<GoodsInfo> openPremium() throws Exception {
        List<GoodsInfo> goods = AdApi.getInstance().getGoodList("subscription").blockingFirst().goods;
        List<SkuDetails> details = new ArrayList<>();
        for (GoodsInfo g : goods) {
            details.add(sku(g.google_product_id));
        }
        BillingClient.setTestInventory(details, Collections.emptyList());
        PayManager.getInstance().initBilling(activity, new PayManager.BillingErrorListener());
        SubscriptionGoodsManager.getInstance().bindPriceViews(activity, month, yearly, yearlySale, true, 24).subscribe();
        await(() -> month.getText().length() > 0);
        return goods;
    }

    @Test
    public void goodsFromServerAreBoundIntoPriceViews() throws Exception {
        List<GoodsInfo> goods = openPremium();
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMaximumFractionDigits(2);
        // the server's list is weekly, yearly, monthly
        String monthPrice = f.format(goods.get(2).present_price / 100.0);
        String yearPrice = f.format(goods.get(1).present_price / 100.0);
        assertEquals("$" + monthPrice + "/mo", month.getText().toString());
        assertEquals("$" + f.format(goods.get(1).present_price / 100.0 / 12) + "/mo", yearly.getText().toString());
        assertEquals("Save 40%: $" + yearPrice + "/yr", yearlySale.getText().toString());
        Spanned sale = (Spanned) yearlySale.getText();
        AbsoluteSizeSpan[] sizes = sale.getSpans(0, sale.length(), AbsoluteSizeSpan.class);
        assertEquals(20, sizes[0].getSize());
        assertEquals(14, sizes[1].getSize());
        assertEquals("/yr", sale.subSequence(sale.getSpanStart(sizes[1]), sale.getSpanEnd(sizes[1])).toString());
        Spanned m = (Spanned) month.getText();
        AbsoluteSizeSpan price = m.getSpans(0, m.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(monthPrice, m.subSequence(m.getSpanStart(price), m.getSpanEnd(price)).toString());
        assertEquals(24, price.getSize());

        // next time the cached goods show at once, here with the plain upgrade tip
        TextView sale2 = new TextView(activity);
        SubscriptionGoodsManager.getInstance().bindPriceViews(activity, new TextView(activity), new TextView(activity), sale2, false, 24);
        assertEquals("Upgrade to yearly: only $" + yearPrice + " a year", sale2.getText().toString());
    }

    @Test
    public void buyingOnGoogleChannelEndsUnpaidWithFailureToast() throws Exception {
        channel("google");
        openPremium();
        PayManager.getInstance().buySubscription(activity, SubscriptionGoodsManager.getInstance().getMonthlyGoods());
        await(() -> app.getString(R.string.purchase_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SubscriptionGoodsManager.getInstance().getMonthlyGoods(), PayManager.getInstance().getSelectedGoods());
        assertTrue(UserManager.getInstance().isLogin());

        PayManager.getInstance().buySubscription(activity, null);
        await(() -> app.getString(R.string.product_info_err).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherChannelsOpenTheOfficialPaymentLink() throws Exception {
        channel("official");
        String payLink = "http://127.0.0.1:" + server.getPort() + "/pay";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(payLink)), browser);
        PayManager.getInstance().buySubscription(activity, null);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(payLink, view.getDataString());
    }

    @Test
    public void restoreReportsTheStorePurchaseAndMarksTheUserSubscribed() throws Exception {
        channel("google");
        openPremium();
        int charges = server.charges.size();

        // nothing bought: an empty report, nothing sent
        ChargeReportInfo none = SubscriptionGoodsManager.getInstance().restorePurchase(activity, true).blockingFirst();
        assertEquals(0, none.user_id);
        assertEquals(charges, server.charges.size());

        // the store holds a purchase (set by this test) that the pay cache has not yet reported
        String monthlyId = SubscriptionGoodsManager.getInstance().getMonthlyGoods().google_product_id;
        String json = "{\"productId\":\"" + monthlyId + "\",\"purchaseToken\":\"tok-1\",\"acknowledged\":true}";
        Purchase purchase = new Purchase(json, "sig-1");
        BillingClient.setTestInventory(Collections.singletonList(sku(monthlyId)), Collections.singletonList(purchase));
        PayManager.getInstance().addPayResult(new PayResult(json, "sig-1"));
        assertTrue(PayManager.getInstance().hasPayResults());

        ChargeReportInfo report = SubscriptionGoodsManager.getInstance().restorePurchase(activity, true).blockingFirst();
        assertFalse(PayManager.getInstance().hasPayResults());
        assertEquals(charges + 1, server.charges.size());
        assertEquals(json, server.charges.get(charges).get("original_json"));
        assertEquals("sig-1", server.charges.get(charges).get("signature"));
        // the report refreshes the user, whom the server now has subscribed
        await(() -> UserManager.getInstance().getUserInfo() != null && UserManager.getInstance().getUserInfo().subscribed);
        assertEquals(UserManager.getInstance().getUserId(), report.user_id);
    }
}
