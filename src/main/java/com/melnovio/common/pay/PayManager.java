/*
 * Runs subscription purchases and keeps a prefs-persisted cache of unreported payments.
 * buySubscription loads user info if needed, then doBuySubscription either opens the official
 * payment link on non-Google channels or checks existing Play subscriptions and launches a fresh
 * or replacing purchase. chargeAndReport reports a payment and, for each reply, saves its user_id
 * and drops the matching cache entry. initBilling must run before queryPurchases or
 * launchPurchase, since both use the billingUtil it sets.
 */
package com.melnovio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.billingclient.util.BillingListener;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.log.LogUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.R;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.dialog.TipDialog;
import com.melnovio.common.analytics.EventTracker;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.util.CommonUtils;
import com.melnovio.common.util.DialogHelper;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayManager {
    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully built instance.
     */
    private static volatile PayManager instance;
    private final String TAG = PayManager.class.getSimpleName();

    private GoogleBillingUtil billingUtil;
    private GoodsInfo selectedGoods; //用户当前选中的要购买的Goods对象.
    private int subUserId;          //保存订阅时请求的User_id , 再次去校验是否匹配, 如果匹配,则走补单逻辑

    private List<PayResult> payResults; //支付成功缓存的数据.用于补单时候去用 防止未充值上
    private final String CACHE_KEY = "key_pay_cache";
    private final static String SUB_USER_ID_KEY = "key_sub_user_id";


    private PayManager() {
        //私有构造,初始化参数.
        Type type = new TypeToken<ArrayList<PayResult>>() {
        }.getType();
        payResults = JsonUtils.fromJson((String) PrefsUtils.get(CACHE_KEY, ""), type);
        // When parsing yields null the field gets an empty list, so addPayResult and
        // removePayResult never work on null.
        if (payResults == null) {
            payResults = new ArrayList<>();
        }

        // Defaults to 0 when no report has saved an id; doBuySubscription reads 0 as no owner
        // recorded and skips the account check.
        subUserId = (int) PrefsUtils.get(SUB_USER_ID_KEY, 0);
    }

    public static PayManager getInstance() {

        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    /**
     * 针对 googleChaegdAndReport 成功后 去请求充值上报接口.
     */
    public Observable<ChargeReportInfo> chargeAndReport(String originalJson, String signature, boolean isMustReport) {
        // The server report runs first; the cache and stored user_id change only for each emitted
        // report, so a failed report leaves the PayResult cached for a later retry.
        return AdApi.getInstance().chargeReport(originalJson, signature, isMustReport)
                .flatMap(chargeReportInfo -> {
                    // Remembers which account the subscription was reported for, both in memory
                    // and in prefs, so the check in doBuySubscription survives a restart.
                    subUserId = chargeReportInfo.user_id;
                    PrefsUtils.put(SUB_USER_ID_KEY, subUserId);

                    // Matches by the purchase's originalJson, the same key addPayResult's entries
                    // carry; this also refreshes user info and rewrites the cache.
                    removePayResult(originalJson);

                    return Observable.just(chargeReportInfo);
                });
    }

    /**
     * 回收资源
     */
    public void release(Activity activity) {
        GoogleBillingUtil.getInstance().onDestroy(activity);
    }


    public GoodsInfo getSelectedGoods() {
        return selectedGoods;
    }

    public boolean hasPayResults() {
        return CollectionUtils.isNotEmpty(payResults);
    }


    /**
     * 真实的购买逻辑
     */
    private void doBuySubscription(Activity activity, GoodsInfo info) {
        // Non-Google channels never reach Play billing: they fetch the official payment link and
        // open it in an app that can view it.
        if (!CommonUtils.isGoogleChannel()) {
            requestOfficialPayment(activity);
            return;
        }
        if (info == null) {
            ToastUtils.show(activity.getResources().getString(R.string.product_info_err));
            LogUtils.i("buySubs but info is null");
            return;
        }

        this.selectedGoods = info;

        EventTracker.getInstance().track("GOODS_CLICK");

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String user_id = String.valueOf(userInfo.user_id);
        boolean subscribed = userInfo.subscribed;
        if (TextUtils.isEmpty(user_id)) {
            ToastUtils.show(activity.getString(R.string.goto_login));
            return;
        }
        // Asks Play for the subscriptions the account already holds; the result decides between a
        // fresh purchase and a replacement.
        List<Purchase> purchaseHistoryRecordList = getInstance().queryPurchases(activity);
        if (CollectionUtils.isEmpty(purchaseHistoryRecordList)) {
            // The server marks the user subscribed while Play reports nothing, so no purchase is
            // launched; confirming the dialog only refreshes user info.
            if (subscribed) {
                DialogHelper.showConfirm(activity, activity.getResources().getString(R.string.already_subscribed),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                UserManager.getInstance().getUserService().refreshUserInfo();
                            }
                        });
                LogUtils.i("buySubs but hasSubscribed and show Dialog");
            } else {
                LogUtils.i("buySubs not Subscribed , to goggleSubs");
                launchPurchase(activity, info.getGoogle_product_id(), String.valueOf(UserManager.getInstance().getUserId()), "", "");
            }
        } else {
            //核实 purchaseHistoryRecordList 和  Google account.
            for (int i = 0; i < purchaseHistoryRecordList.size(); i++) {
                LogUtils.i(TAG, "Purchase => " + purchaseHistoryRecordList.get(i).toString());
            }
            // Only the first returned purchase is used as the one to replace; the loop above just
            // logs them all.
            Purchase purchaseHistoryRecord = purchaseHistoryRecordList.get(0);
            LogUtils.i("buySubs has google Subscribed and userId = " + subUserId);
            // With a saved owner id, the replacement goes ahead only for that same user; e.g.
            // saved 42 and current user 42 launches, current user 7 shows a warning whose button
            // does nothing else.
            if (subUserId != 0) {
                if (user_id.equals(String.valueOf(subUserId))) {
                    launchPurchase(activity, info.getGoogle_product_id(), String.valueOf(UserManager.getInstance().getUserId()),
                            purchaseHistoryRecord.getSku(), purchaseHistoryRecord.getPurchaseToken());
                } else {
                    DialogHelper.showConfirm(activity, activity.getString(R.string.warning_text2),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                }
                            });
                }
            } else {
                // No owner id saved yet, so there is nothing to compare: the purchase launches
                // with the first purchase's SKU and token as the last two arguments.
                launchPurchase(activity, info.getGoogle_product_id(), String.valueOf(UserManager.getInstance().getUserId()),
                        purchaseHistoryRecord.getSku(), purchaseHistoryRecord.getPurchaseToken());
            }
        }
    }

    /**
     * 保存支付补单信息
     */
    public void addPayResult(PayResult payResult) {
        LogUtils.i(TAG, "addPayResult = " + payResult);
        // No duplicate check: the entry is appended and the whole list is rewritten as JSON, so
        // the cache survives a restart.
        payResults.add(payResult);
        String jsonPayResult = JsonUtils.toJson(payResults);
        PrefsUtils.put(CACHE_KEY, jsonPayResult);
    }

    /**
     * 删除订阅信息
     */
    public void removePayResult(String orderId) {
        LogUtils.i(TAG, "verifySuccess = " + orderId + " | cacheSize = " + payResults.size());
        // Removes every entry whose originalJson equals the argument, so an entry added twice is
        // removed twice; the argument is compared with originalJson.
        Iterator<PayResult> iterator = payResults.iterator();
        while (iterator.hasNext()) {
            PayResult payResult = iterator.next();
            if (payResult.originalJson.equals(orderId)) {
                iterator.remove();
            }
        }

        // Refreshes user info even when nothing matched, then persists the list whatever its size.
        UserManager.getInstance().getUserService().refreshUserInfo();

        String jsonPayResult = JsonUtils.toJson(payResults);
        PrefsUtils.put(CACHE_KEY, jsonPayResult);
        LogUtils.i(TAG, "afterRemove  cacheSize = " + payResults.size());

    }

    /**
     * 清空缓存
     */
    public void clearPayCache() {
        if (!CollectionUtils.isEmpty(payResults)) {
            payResults.clear();
        }
        PrefsUtils.put(CACHE_KEY, "");
    }

    public void initBilling(Activity activity, BillingListener listener) {
        // Registers the listener and builds the helper; this is the only place billingUtil is set.
        billingUtil = GoogleBillingUtil.getInstance().addListener(activity, listener).build(activity);
    }

    public void setBillingListener(BillingListener l) {
        GoogleBillingUtil.getInstance().setListener(l);
    }

    /**
     * 建立计费连接
     */
    public void connectBilling(Activity activity, @Nullable String[] subsSkusArr) {
        // Sets the subscription SKU list (first argument null) before connecting; without
        // initBilling the SKUs are still set but no connection is made.
        GoogleBillingUtil.setSkus(null, subsSkusArr);
        if (null != billingUtil) {
            billingUtil.connect(activity);
        }
    }

    /**
     * 拉起谷歌支付界面
     */
    public void launchPurchase(Activity activity, String googleId, String user_id, String oldPurchaseToken,
                               String oldSubjectId) {
        // Passes straight through to billingUtil, so initBilling must have run first; the user id
        // travels with the purchase request.
        billingUtil.purchaseSubs(activity, googleId, user_id, oldPurchaseToken, oldSubjectId);
    }


    /**
     * 检查是否验证了Email.
     */
    private boolean checkEmailVerified(Context context) {
        if (!UserManager.getInstance().isEmailVerified()) {
            new TipDialog.ConfirmDialogBuilder(context).setSingleButton().setTitle("Email not verified")
                    .setMessage("Please click verify in your email").setPositiveListener(new TipDialog.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserManager.getInstance().getUserService().refreshUserInfo();
                            dialog.dismiss();
                        }
                    }).build().show();
            return false;
        }
        return true;

    }

    /**
     * 主动去查询订阅的产品
     */
    public List<Purchase> queryPurchases(Activity activity) {
        // Needs billingUtil from initBilling; callers here and in SubscriptionGoodsManager use
        // only element 0 of the result.
        return billingUtil.queryPurchasesSubs(activity);
    }

    /**
     * 点击的时候开始走本地购买逻辑. 1刷新一次用户信息 2验证此时有无订阅.
     *
     * @param info     选中的商品.
     */
    @SuppressLint("CheckResult")
    public void buySubscription(Activity activity, GoodsInfo info) {
        // When not logged in, user info is fetched first and the purchase continues only once it
        // arrives; a fetch error shows as a toast and the purchase is dropped.
        if (!UserManager.getInstance().isLogin()) {
            LogUtils.i("buySubs but not login");
            UserManager.getInstance().fetchUserInfo().subscribe(userInfo -> doBuySubscription(activity, info),
                    ErrorToastConsumer.INSTANCE);
            return;
        }
        doBuySubscription(activity, info);
    }

    public void setPayResults(List<PayResult> payResults) {
        // Replaces the in-memory list only; nothing reaches prefs until addPayResult or
        // removePayResult rewrites it.
        this.payResults = payResults;
    }

    public List<PayResult> getPayResults() {
        return payResults;
    }


    private void openPaymentLink(OfficalPaymentInfo payInfo, Context context) {
        if (payInfo != null && payInfo.getLinks() != null && !TextUtils.isEmpty(payInfo.getLinks().getPayment())) {
            Uri uri = Uri.parse(payInfo.getLinks().getPayment());
            Intent intentNew = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the view intent only when some installed app can handle it; otherwise the
            // call does nothing, with no message to the user.
            if (null != intentNew.resolveActivity(FobApp.getAppContext().getPackageManager())) {
                context.startActivity(intentNew);
            }
        }
    }


    /**
     * third channel, open the official payment link
     */
    @SuppressLint("CheckResult")
    public void requestOfficialPayment(Context context) {
        // Fetch errors reach ChargeErrorToastConsumer and show as a toast; a reply without a
        // payment link opens nothing.
        AdApi.getInstance().getOfficialPayment().subscribe(payInfo -> {
            openPaymentLink(payInfo, context);
        }, ChargeErrorToastConsumer.INSTANCE);
    }

    public static class BillingErrorListener extends BillingListener {
        @Override
        public void onFail(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean forceDismissLoading) {
            super.onFail(tag, responseCode, forceDismissLoading);
            // The base handling always runs first; only purchase failures add a toast, and other
            // billing steps show nothing here.
            if (GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE.equals(tag)) {
                ToastUtils.show(FobApp.getAppContext(), FobApp.getAppContext().getResources().getString(R.string.purchase_fail));
            }
        }
    }
}
