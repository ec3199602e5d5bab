/*
 * Loads the server's subscription goods, keeps the weekly, yearly and monthly entries by list
 * position, and writes their prices into TextViews. fetchGoodList and bindPriceViews both fill the
 * three fields, which updatePriceText, applyProductDetails and restorePurchase then read.
 * applyProductDetails replaces the server price text with Play's SKU details once those arrive.
 * restorePurchase sets the subscription SKUs, asks PayManager for existing Play purchases and
 * reports the first one through chargeAndReport.
 */
package com.melnovio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.NumberUtils;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.List;

/**
 * 订阅产品的信息. 以及相关的绑定 出售价格的 相关逻辑
 */
public class SubscriptionGoodsManager {
    /**
     * Lazily created singleton with double-checked locking; volatile makes the published instance
     * fully built.
     */
    private static volatile SubscriptionGoodsManager instance;

    /**
     * Filled by position from the server list and null until a list of at least three arrives;
     * applyProductDetails also updates their local and Play prices.
     */
    private GoodsInfo monthlyGoods;
    private GoodsInfo weeklyGoods;
    private GoodsInfo yearlyGoods;
    final String TAG = SubscriptionGoodsManager.class.getSimpleName();

    private SubscriptionGoodsManager() {
    }

    public static SubscriptionGoodsManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionGoodsManager.class) {
                if (instance == null) {
                    instance = new SubscriptionGoodsManager();
                }
            }
        }
        return instance;
    }

    public GoodsInfo getMonthlyGoods() {
        return monthlyGoods;
    }

    public GoodsInfo getYearlyGoods() {
        return yearlyGoods;
    }


    /**
     * 请求获取订阅的商品数据.
     */
    public Observable<GoodListInfo> fetchGoodList() {
        return AdApi.getInstance().getGoodList("subscription").doOnNext(goodListInfo -> {
            List<GoodsInfo> list = goodListInfo.goods;
            // Positions are fixed: index 0 weekly, 1 yearly, 2 monthly; a null or shorter list
            // leaves the previous values, and items past index 2 are ignored.
            if (CollectionUtils.isNotEmpty(list) && list.size() >= 3) {
                weeklyGoods = list.get(0);
                yearlyGoods = list.get(1);
                monthlyGoods = list.get(2);
            }
        });

    }

    /**
     * 本地Google验证去查询是否订阅  autoRestore 是否自动恢复
     */
    @SuppressLint("CheckResult")
    public Observable<ChargeReportInfo> restorePurchase(BaseTikActivity activity,boolean autoRestore) {
        // Refreshes the goods first so the SKU ids below come from the latest list.
        return fetchGoodList().flatMap(goodListInfo -> {
            // Lists the yearly, monthly and weekly ids, in that order, as the subscription SKUs
            // before querying.
            GoogleBillingUtil.setSkus(null, new String[]{
                    getInstance().getYearlyGoods().google_product_id,
                    getInstance().getMonthlyGoods().google_product_id,
                    getInstance().getWeeklyGoods().google_product_id});
            List<Purchase> purchases = PayManager.getInstance().queryPurchases(activity);
            if (!CollectionUtils.isEmpty(purchases)) { // 有查询到订阅的数据
                // Only the first returned purchase is reported; autoRestore is passed on as
                // chargeAndReport's isMustReport flag.
                Purchase purchaseHistoryRecord = purchases.get(0);
                LogUtils.i("purchase = " + purchaseHistoryRecord + " | isAcknowledged = "
                        + purchaseHistoryRecord.isAcknowledged());
                return PayManager.getInstance().chargeAndReport(purchaseHistoryRecord.getOriginalJson(),
                        purchaseHistoryRecord.getSignature(), autoRestore);
            }
            LogUtils.i("autoRestore but nothing ");
            // Emits an empty report instead of an error, so a caller sees success with default
            // fields when there is nothing to restore.
            return Observable.just(new ChargeReportInfo());
        });
    }


    /**
     * 绑定出售的价格数据到view上边.
     *
     * @see SubscriptionGoodsManager#applyProductDetails
     */
    public Observable<GoodListInfo> bindPriceViews(final Activity activity, TextView monthTextView,
                                          TextView yearlyView, TextView yearlySaleView, final boolean isDynamic, final int DEFAULT_PRICE_TEXT_SIZE) {
        // Cached prices are shown at once if both yearly and monthly goods are known, before the
        // network reply.
        if (null != yearlyGoods && null != monthlyGoods) {
            updatePriceText(monthTextView, yearlyView, yearlySaleView, isDynamic, DEFAULT_PRICE_TEXT_SIZE);
        }
        // Fetches the list again on its own rather than through fetchGoodList, and moves to the
        // main thread so the doOnNext can touch views.
        return AdApi.getInstance().getGoodList("subscription").observeOn(AndroidSchedulers.mainThread())
                .doOnNext(goodListInfo -> {
                    List<GoodsInfo> list = goodListInfo.goods;
                    // Same positional mapping as fetchGoodList; the views are redrawn and billing
                    // connected only when the list is full.
                    if (CollectionUtils.isNotEmpty(list) && list.size() >= 3) {
                        weeklyGoods = list.get(0);
                        yearlyGoods = list.get(1);
                        monthlyGoods = list.get(2);
                        // After redrawing, billing is connected with just the yearly and monthly
                        // ids as its subscription SKUs.
                        updatePriceText(monthTextView, yearlyView, yearlySaleView, isDynamic, DEFAULT_PRICE_TEXT_SIZE);
                        //连接上的时候 将产品ID映射一下
                        PayManager.getInstance().connectBilling(activity, new String[]{yearlyGoods.google_product_id, monthlyGoods.google_product_id});
                    }
                });
    }

    /**
     * 更新价格数据到viewBinding上
     *
     */
    private void updatePriceText(TextView monthTextView, TextView yearlyView, TextView yearlySaleView,
                                 boolean isDynamic, int SIZE) {
        // present_price is in hundredths: 999 gives 9.99 and 5999 gives 59.99.
        double monthlyPrice = monthlyGoods.getPresent_price() / 100.0;
        double yearlyPrice = yearlyGoods.getPresent_price() / 100.0;
        NumberFormat formatter = NumberFormat.getNumberInstance();
        // Up to two decimals in the default locale's number style; trailing zeros are dropped, so
        // 10.00 prints as 10.
        formatter.setMaximumFractionDigits (2);
        String format1 = ResUtils.getContext().getString(R.string.price_sign);
        SimplifySpanBuild monthBuilder = new SimplifySpanBuild(format1);
        String format = String.valueOf (formatter.format (monthlyPrice));
        SpecialTextUnit monthUnit = new SpecialTextUnit(format).setTextSize(SIZE);
        monthBuilder.append(monthUnit).append(ResUtils.getContext ().getString (R.string.mo));
        // The month line reads price sign, then the amount in the given text size, then the mo
        // string.
        monthTextView.setText(monthBuilder.build());

        String price_yearly_sign = ResUtils.getContext ().getString (R.string.price_sign);
        SimplifySpanBuild yearly_builder = new SimplifySpanBuild(price_yearly_sign);
        // The yearly view shows a per-month figure: 59.99 / 12 = 4.99916…, which rounds to two
        // places as 5.00 and prints as 5.
        String format_yearly = String.valueOf(formatter.format (yearlyPrice / 12));
        SpecialTextUnit a_yearlySize = new SpecialTextUnit(format_yearly).setTextSize(SIZE);
        yearly_builder.append(a_yearlySize).append(ResUtils.getContext ().getString (R.string.mo));
        yearlyView.setText (yearly_builder.build());
        // Dynamic mode shows the full yearly price with a fixed 40% figure in the
        // yearly_price_tips string at size 20, followed by the yr string at size 14; otherwise
        // only the upgrade tip with the yearly price is set.
        if (isDynamic) {
            SimplifySpanBuild builder = new SimplifySpanBuild();
            String yearly_text = ResUtils.format(R.string.yearly_price_tips,
                    ResUtils.getContext ().getString (R.string.price_sign) + formatter.format (yearlyPrice),
                    "40%");
            SpecialTextUnit a_yearly_size = new SpecialTextUnit(yearly_text).setTextSize(20.0F);
            builder.append(a_yearly_size);
            SpecialTextUnit yr = new SpecialTextUnit(ResUtils.getContext ().getString (R.string.yr)).setTextSize(14.0F);
            yearlySaleView.setText(builder.append(yr).build());
        } else {
            String tips = ResUtils.format(R.string.recommend_price_upgrade_tips,
                    (ResUtils.getContext ().getString (R.string.price_sign) + formatter.format (yearlyPrice)));
            yearlySaleView.setText(tips);
        }
    }


    /**
     * 谷歌的 计费那边的点击后的 贩卖  进行UI更新.
     *
     * @param isDynamic 是否是动态模式
     * @param SIZE    真实的ui size
     */
    public void applyProductDetails(List<SkuDetails> skuDetails, TextView monthTextView,
                                    TextView yearlyView, TextView yearlySaleView, boolean isDynamic, int SIZE) {
        // Nothing is updated until both yearly and monthly goods are cached; weekly goods are
        // never touched here.
        if (null != yearlyGoods && null != monthlyGoods) {

            NumberFormat formatter = NumberFormat.getNumberInstance();
            for (SkuDetails skuDetail : skuDetails) {
                // A detail matches when the product id ends with getSku(), so one detail can update
                // both products if their ids share that ending.
                if (yearlyGoods.getGoogle_product_id().endsWith(skuDetail.getSku())) {
                    // The yearly goods take Play's formatted price, amount and currency code, so
                    // afterwards they hold store values rather than the server price.
                    yearlyGoods.setLocal_price(skuDetail.getPrice());
                    // getPriceAmountMicros is in millionths: 59990000 over 1000000 gives 59.99 for
                    // the year, and over 12000000 gives the per-month figure of about 5; the exact
                    // digits depend on NumberUtils.divide.
                    String yearly = NumberUtils.divide (String.valueOf (skuDetail.getPriceAmountMicros()), String.valueOf (1000000));
                    String perMonth = NumberUtils.divide (String.valueOf (skuDetail.getPriceAmountMicros()), String.valueOf (12000000));
                    yearlyGoods.setGp_price(yearly);
                    yearlyGoods.setPrice_currency_code(skuDetail.getPriceCurrencyCode());
                    // The prefix is getPriceCurrencyCode() plus a space, in place of the price_sign used by
                    // updatePriceText.
                    String currencyPrefix = skuDetail.getPriceCurrencyCode() + " ";
                    SimplifySpanBuild builder_yearly = new SimplifySpanBuild();

                    // Only the per-month figure gets the caller's size; the currency prefix and mo
                    // string keep the view's own size.
                    SpecialTextUnit a_yearly_size = new SpecialTextUnit(perMonth).setTextSize(SIZE);
                    builder_yearly.append(currencyPrefix).append(a_yearly_size).append(ResUtils.getContext ().getString (R.string.mo));
                    yearlyView.setText(builder_yearly.build());

                    // Same dynamic and plain layouts as updatePriceText, but built from the
                    // currency prefix and Play's yearly amount.
                    if (isDynamic) {
                        String yearly_text = ResUtils.format(R.string.yearly_price_tips,  currencyPrefix + yearly,
                                "40%");
                        SpecialTextUnit a_yearly = new SpecialTextUnit(yearly_text).setTextSize(20.0F);
                        SpecialTextUnit yr = new SpecialTextUnit(ResUtils.getContext().getString(R.string.yr)).setTextSize(14.0F);
                        SimplifySpanBuild builder = new SimplifySpanBuild();
                        builder.append(a_yearly).append(yr);
                        yearlySaleView.setText(builder.build());
                    } else {
                        String tips = ResUtils.format(R.string.recommend_price_upgrade_tips,
                                currencyPrefix + yearly);
                        yearlySaleView.setText(tips);
                    }
                }

                // The monthly text is the full Play amount with no per-month division, e.g.
                // 9990000 micros gives about 9.99.
                if (monthlyGoods.getGoogle_product_id().endsWith(skuDetail.getSku())) {
                    monthlyGoods.setLocal_price(skuDetail.getPrice());
                    String monthly = NumberUtils.divide (String.valueOf(skuDetail.getPriceAmountMicros()), String.valueOf(1000000));

                    monthlyGoods.setGp_price(monthly);
                    monthlyGoods.setPrice_currency_code(skuDetail.getPriceCurrencyCode());
                    String currencyPrefix = skuDetail.getPriceCurrencyCode() + " ";
                    SpecialTextUnit monthUnit = new SpecialTextUnit(monthly).setTextSize(SIZE);
                    SimplifySpanBuild builder = new SimplifySpanBuild();
                    builder.append(currencyPrefix).append(monthUnit).append(ResUtils.getString(R.string.mo));
                    monthTextView.setText(builder.build());
                }

            }

        }


    }

    /**
     * May be null until a list with at least three goods has loaded.
     */
    public GoodsInfo getWeeklyGoods() {
        return weeklyGoods;
    }

}
