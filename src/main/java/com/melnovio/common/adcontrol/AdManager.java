/*
 * Coordinates four ad placements (splash, main, back-home and connect result), each held by one
 * lazily created instance that also listens on EventBus to count ad clicks. initAdData starts the
 * ad SDKs for the ids it is given and, for non-VIP users, reads cached placement lists, sorts them
 * and hands each one to its placement in distributeAds. loadDefaultAds reads the same structure
 * from a bundled asset. Each show method first checks the click limit, then tries its own
 * placement and, except for the result placement, falls back to the others in a fixed order. Click
 * times, native show times and the last splash and result show times are kept in preferences, and
 * the gating checks read them back from there.
 */
package com.melnovio.common.adcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.AudienceNetworkAds;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.GsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.TimeUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.thread.ThreadUtils;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.reflect.TypeToken;
import com.dralarex.shadowsocks.FobSs;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.api.error.ErrorWrapper;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.report.TikReport;
import com.melnovio.common.util.CommonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rxhttp.wrapper.cahce.CacheMode;

public class AdManager {

    /**
     * Preference keys for the time in ms of the last successful splash and result show. showSplash
     * and showResultHome write them, and the interval checks read them.
     */
    private static final String splashShowKey = "SPLASH_AD_SHOW_TIME";
    private static final String resultShowKey = "RESULT_AD_SHOW_TIME";
    /**
     * 300000 ms (five minutes) between splash shows and 60000 ms between result shows. DAY_MILLIS
     * (86400000) is the window for counting clicks and native shows.
     */
    private static final long SPLASH_INTERVAL_MS = 5 * 60 * 1000L;
    private static final long RESULT_INTERVAL_MS = 60 * 1000L;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdManager instance;

    /**
     * Assigned once in the constructor. Most methods still null-check them before use.
     */
    AdSourceFactory backHomeAd;
    MainAd mainAd;
    SplashAd splashAd;
    ResultAd resultAd;

    /**
     * Cleared by disableAds, set by enableAds, and read only through shouldShowAd.
     */
    private boolean adEnabled = true;
    /**
     * Wall-clock ms when the app last went to the background. It stays 0 until recordBackTime
     * runs, so isBackOverTenSeconds is true on its first check.
     */
    private long backTime;
    private String adId;
    /**
     * Holds the outcome of the last showMain call, whichever placement actually showed.
     */
    private boolean mainShowing;
    private boolean loaded = false;
    /**
     * Defaults to true, which makes isAdAllowed return true whatever the connection state until
     * setNetworkIgnored(false) is called.
     */
    private boolean networkIgnored = true;
    /**
     * Starts empty so isPgnIdEmpty is true until initAdData receives a non-empty id.
     */
    private String pgnId = "";

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * If MobileAds fails to initialize, the failure is only logged and construction continues.
     * Registering on EventBus here lets onClickAd receive click events for as long as the instance
     * exists.
     */
    private AdManager() {
        try {
            MobileAds.initialize(FobSs.sContext, initializationStatus -> LogUtils.i("TikAd", "MobileAds init Complete"));
        } catch (Exception e) {
            LogUtils.e("Admob init fail ==> " + e);
        }
        EventBus.getDefault().register(this);
        mainAd = new MainAd();
        splashAd = new SplashAd();
        backHomeAd = new AdSourceFactory();
        resultAd = new ResultAd();
    }

    public void setVip(boolean isVip) {
        LogUtils.i("setVip => " + isVip);
        if (isVip) {
            if (mainAd != null) {
            }
        }
    }

    public void registerActivityListener() {
        // Hands ActivityStack.finishAll a filter that accepts only AdMob and Audience Network ad
        // screens, as judged by isAdActivity.
        ActivityStack.getInstance().finishAll(new ActivityStack.ActivityFilter() {
            @Override
            public boolean accept(Activity activity) {
                return isAdActivity(activity);
            }
        });
    }

    public boolean hasAdCache() {
        // Only the main and splash placements count here. Cached back-home or result ads do not
        // make this true.
        return mainAd.getCachedAd() != null || splashAd.getCachedAd() != null;
    }

    public boolean isPgnIdEmpty() {
        return TextUtils.isEmpty(pgnId);
    }

    public boolean isMainShowing() {
        return mainShowing;
    }

    public boolean isBackOverTenSeconds() {
        // Example: backTime is 0 before any background event, so the difference is the whole epoch
        // time and the result is true.
        boolean isOver = (System.currentTimeMillis() - backTime > 10_000);
        LogUtils.i("isBackOverTenSeconds ==> " + isOver);
        return isOver;
    }

    public boolean isAdActivityShowing() {
        return ActivityStack.getInstance().containsActivity(com.google.android.gms.ads.AdActivity.class) ||
                ActivityStack.getInstance().containsActivity(AudienceNetworkActivity.class);
    }

    public boolean isMainAdReady() {
        return mainAd != null && mainAd.isReady();
    }

    public boolean isMainAdShown() {
        return mainAd != null && mainAd.isShown();
    }

    /**
     * True either when the clicks stored in the last 24 hours reach ad_max_click or when the
     * remote config has ads switched off. Example: ad_max_click 5 with five recent clicks gives
     * true. With no stored clicks, getClickTimes returns null and only the isAdOpen check decides.
     */
    public boolean overClickLimit() {
        List<Long> clicks = getClickTimes();
        return (CollectionUtils.isNotEmpty(clicks) &&
                clicks.size() >= AppAdController.getInstance().getAdConfig().ad_max_click) ||
                !AppAdController.getInstance().isAdOpen();
    }

    // Click times of the last 24 hours
    private List<Long> getClickTimes() {
        // Returns null rather than an empty list when nothing is stored, so callers must handle
        // null.
        String values = PrefsUtils.get("ad_click_times", "");
        List<Long> clicks = null;
        if (!TextUtils.isEmpty(values)) {
            clicks = GsonUtils.fromJson(values, new TypeToken<List<Long>>() {
            }.getType());
            if (clicks != null) {
                Iterator<Long> iterator = clicks.iterator();
                while (iterator.hasNext()) {
                    long time = iterator.next();
                    // Example: a click stored 25 hours ago differs from now by 90000000 ms, which
                    // is more than DAY_MILLIS, so it is dropped. The pruning only touches the
                    // returned list. Preferences change only when onClickAd saves.
                    if (TimeUtils.getCurrentTime() - time > DAY_MILLIS) {
                        iterator.remove();
                    }
                }
            }
        }
        return clicks;
    }


    public boolean isSplashIntervalPassed() {
        // The default of 0 stands for "never shown", so the interval counts as passed.
        long lastShowTime = PrefsUtils.get(splashShowKey, 0L);
        return TimeUtils.getCurrentTime() - lastShowTime > SPLASH_INTERVAL_MS;
    }

    public boolean isResultIntervalPassed() {
        long lastShowTime = PrefsUtils.get(resultShowKey, 0L);
        return TimeUtils.getCurrentTime() - lastShowTime > RESULT_INTERVAL_MS;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Runs on the main thread. Adds the click, then prunes entries older than DAY_MILLIS before
     * saving. shouldReport is true only when the count equals ad_max_click exactly, so it fires once
     * when the limit is reached, not on each later click.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickAd(AdEvents.AdClickEvent event) {
        List<Long> clicks = getClickTimes();
        if (clicks == null) {
            clicks = new ArrayList<>();
        }

        clicks.add(TimeUtils.getCurrentTime());
        boolean shouldReport = false;
        // Example: ad_max_click 3 with two stored clicks; this click makes three and triggers the
        // report, while a fourth click makes four and does not. If old clicks age out and the
        // count climbs back to the limit, the report fires again.
        if (clicks.size() == AppAdController.getInstance().getAdConfig().ad_max_click) {
            LogUtils.w("click over max times");
            shouldReport = true;
        }

        // The report and reportClickOver happen only when DebugFlags.isReleaseBuild() is true;
        // otherwise the count is only shown as a toast.
        if (DebugFlags.isReleaseBuild()) {
            if (shouldReport) {
                TikReport.getInstance().clickEvent().start()
                        .clickTimes(clicks.size())
                        .setAdId(adId)
                        .build().report();
                AdApi.getInstance().reportClickOver(adId).subscribe();
            }
        } else {
            if (shouldReport) {
                LogUtils.i("达到最大次数，不过是非正式环境，不上报");
            }
            ToastUtils.show("点击广告次数 " + clicks.size());
        }

        // The saved list has already been pruned, so it only holds clicks from the day before this
        // one.
        PrefsUtils.put("ad_click_times", GsonUtils.toJson(clicks));
    }

    public void recordBackTime() {
        backTime = System.currentTimeMillis();
    }

    public void onAppBackground() {
        recordBackTime();
    }

    /**
     * On return to the foreground: a non-VIP user under the click limit, away for over ten seconds,
     * the splash interval passed, no ad screen already up, and an ad held to show.
     */
    public boolean canShowSplashAd() {
        // The conditions are evaluated left to right and stop at the first false one, so later
        // checks such as hasAdCache run only when every earlier check passed.
        return shouldShowAd() && !overClickLimit() && isSplashIntervalPassed() && isBackOverTenSeconds()
                && !isAdActivityShowing() && hasAdCache();
    }

    public void clearMainAd() {
        mainAd.clear();
    }

    public boolean isMainAdLoaded() {
        return mainAd.isAdLoaded();
    }

    public void disableAds() {
        adEnabled = false;
    }

    /**
     * Tries back-home first, then main, then splash, each fallback only if the earlier attempt
     * failed. Unlike showSplash and showResultHome, no show time is recorded here.
     */
    public boolean showBackHome() {
        if (overClickLimit()) {
            LogUtils.w("showBackHome but overClickTimes!!!");
            return false;
        }
        boolean isShow = false;
        if (backHomeAd != null) {
            isShow = backHomeAd.show();
            if (!isShow && mainAd != null && mainAd.isReady()) {
                isShow = mainAd.show();
                LogUtils.i("showBackHome but use mainAd isShow => " + isShow);
            }

            if (!isShow && splashAd != null && splashAd.isReady()) {
                isShow = splashAd.show();
                LogUtils.i("showBackHome but use splashAd isShow => " + isShow);
            }
        }

        return isShow;
    }

    /**
     * mainShowing is reset first so a failed attempt leaves it false. The fallback order is main,
     * splash, then back-home.
     */
    public boolean showMain() {
        if (overClickLimit()) {
            LogUtils.w("showMain but overClickTimes!!!");
            return false;
        }
        mainShowing = false;
        if (mainAd != null) {
            mainShowing = mainAd.show();
            if (!mainShowing && splashAd != null && splashAd.isReady()) {
                mainShowing = splashAd.show();
            }

            if (!mainShowing && backHomeAd != null && backHomeAd.isReady()) {
                mainShowing = backHomeAd.show();
            }
        }
        return mainShowing;
    }

    /**
     * There is no fallback to other placements. The show time is saved only on success, so after a
     * failed show isResultIntervalPassed stays true.
     */
    public boolean showResultHome() {
        if (overClickLimit()) {
            LogUtils.w("showResultHome but overClickTimes!!!");
            return false;
        }
        boolean isShow = false;
        if (resultAd != null) {
            isShow = resultAd.show();
        }
        if (isShow) {
            PrefsUtils.put(resultShowKey, TimeUtils.getCurrentTime());
        }
        return isShow;
    }

    /**
     * Only a show by the splash placement itself records splashShowKey. A fallback show by main or
     * back-home does not, so the splash interval is not restarted by it.
     */
    public boolean showSplash() {
        if (overClickLimit()) {
            LogUtils.w("showSplash but overClickTimes!!!");
            return false;
        }
        boolean isShow = false;
        if (splashAd != null) {
            isShow = splashAd.show();
            if (isShow) {
                PrefsUtils.put(splashShowKey, TimeUtils.getCurrentTime());
            } else {
                if (mainAd != null && mainAd.isReady()) {
                    isShow = mainAd.show();
                }

                if (!isShow && backHomeAd != null && backHomeAd.isReady()) {
                    isShow = backHomeAd.show();
                }
            }
        } else {
            LogUtils.w("showSplash but mSplash is null");
        }
        return isShow;
    }

    public void refreshResultAd() {
        if (resultAd != null) {
            resultAd.refresh();
        }
    }

    public void refreshBackHomeAd() {
        if (backHomeAd != null) {
            backHomeAd.refresh();
        }
    }

    public void refreshSplashAd() {
        if (splashAd != null) {
            splashAd.refresh();
        }
    }

    public void refreshMainAd() {
        if (mainAd != null) {
            mainAd.refresh();
        }
    }

    /**
     * pgnId is stored before initTtSdk runs, so it stays set even if that init throws. facebook_id
     * only decides whether Audience Network is initialized. VIP users skip loadAdsFromServer, but
     * the network fetch and the advertising id lookup below still run.
     */
    public void initAdData(boolean isVip, String pgnId, String facebook_id) {
        LogUtils.i("initAdData isVip => " + isVip + " | pgnId = " + pgnId + " | facebookId = " + facebook_id);
        if (!TextUtils.isEmpty(pgnId)) {
            try {
                this.pgnId = pgnId;
                initTtSdk(pgnId);
            } catch (Exception e) {
                LogUtils.w("init pgn error => " + e);
            }
        }
        if (!TextUtils.isEmpty(facebook_id)) {
            AudienceNetworkAds.initialize(FobApp.getAppContext());
        }

        if (!isVip) {
            loadAdsFromServer();
        }

        // The network fetch writes the response to cache on success, and the result is not used
        // here. The cache-only read in loadAdsFromServer depends on such a write from an earlier
        // fetch.
        AdApi.getInstance().getAdsInfo(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).delay(8, TimeUnit.SECONDS).subscribe();

        // adId stays null until this delayed lookup succeeds, so click reports sent earlier carry
        // a null id. The lookup refuses the main thread, so it runs on a pool thread.
        ThreadUtils.executeDelayed(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FobApp.getAppContext());
                if (adInfo != null) {
                    adId = adInfo.getId();
                    LogUtils.i("getAdId => " + adId);
                }
            } catch (Exception e) {
                LogUtils.w("getAdId is error => " + e);
            }
        }, 5000L);
    }

    private void initTtSdk(String pgnId) {
        // Non-release builds pass a fixed app id instead of pgnId. asyncInit(true) asks the SDK to
        // finish initializing in the background.
        TTAdSdk.init(FobSs.sContext,
                new TTAdConfig.Builder()
                        .appId(!DebugFlags.isReleaseBuild() ? "5143666" : pgnId)
                        .useTextureView(false)
                        .appName(FobApp.appId)
                        .titleBarTheme(1)
                        .allowShowPageWhenScreenLock(false)
                        .debug(false)
                        .supportMultiProcess(false)
                        .coppa(0)
                        .setGDPR(0)
                        .asyncInit(true)
                        .build());
    }

    public void showSplashAd(Context context, FrameLayout frameLayout) {
        if (splashAd != null) {
            splashAd.show(context, frameLayout);
        }
    }

    public void enableAds() {
        adEnabled = true;
    }


    @SuppressLint("CheckResult")
    private void loadAdsFromServer() {
        // Reads only the cached response and handles the result on the main thread. An empty or
        // missing ad list is only logged. Errors go to AdsErrorConsumer, which gets this instance.
        AdApi.getInstance().getAdsInfo(CacheMode.ONLY_CACHE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adsInfo -> {
                    if (adsInfo != null && !CollectionUtils.isEmpty(adsInfo.getAd_list())) {
                        LogUtils.i("ads info success");
                        distributeAds(adsInfo);
                    } else {
                        LogUtils.w("ads info is null");
                    }
                }, new AdsErrorConsumer(this));
    }

    /**
     * Placement names are matched without regard to case, and unknown names are ignored. An empty
     * source list leaves that placement's earlier sources untouched. Each list is sorted by its
     * elements' natural ordering before being handed over, and a repeated place name calls
     * setAdSources again with the later list.
     */
    private void distributeAds(AdsInfo adsInfo) {
        List<AdsInfo.AdListBean> adListBeans = adsInfo.getAd_list();
        for (AdsInfo.AdListBean adBean : adListBeans) {
            if ("splash".equalsIgnoreCase(adBean.getAd_place())) {
                List list = adBean.getAd_source();
                if (CollectionUtils.isNotEmpty(list)) {
                    Collections.sort(list);
                    splashAd.setAdSources(list);
                }
            } else if ("main".equalsIgnoreCase(adBean.getAd_place())) {
                List list = adBean.getAd_source();
                if (CollectionUtils.isNotEmpty(list)) {
                    Collections.sort(list);
                    mainAd.setAdSources(list);
                }
            } else if ("back_home".equalsIgnoreCase(adBean.getAd_place())) {
                List list = adBean.getAd_source();
                if (CollectionUtils.isNotEmpty(list)) {
                    Collections.sort(list);
                    backHomeAd.setAdSources(list);
                }
            } else if ("connect_result".equalsIgnoreCase(adBean.getAd_place())) {
                List list = adBean.getAd_source();
                if (CollectionUtils.isNotEmpty(list)) {
                    Collections.sort(list);
                    resultAd.setAdSources(list);
                }
            }
        }
    }

    /**
     * A failure to read the asset propagates through the throws clause. A JSON parse failure is
     * caught and only logged, and an empty ad list returns without changing any placement.
     */
    public void loadDefaultAds(ErrorWrapper err) throws Exception {
        LogUtils.w("read ad no cache  => " + err);
        String adJson = CommonUtils.readAssetText(FobApp.getAppContext(), "ad_config.json");
        LogUtils.i("default adJson => " + adJson);
        if (!TextUtils.isEmpty(adJson)) {
            try {
                AdsInfo adsInfo = GsonUtils.fromJson(adJson, AdsInfo.class);
                if (adsInfo == null || CollectionUtils.isEmpty(adsInfo.getAd_list())) {
                    LogUtils.w("ads info is null");
                    return;
                }
                LogUtils.i("parse ads info success");
                distributeAds(adsInfo);
            } catch (Exception e) {
                LogUtils.w("parse ad config error =>" + e);
            }
        }
    }

    public void showMainAd(Context context, FrameLayout frameLayout) {
        mainAd.show(context, frameLayout);
    }

    public void showBackHomeAd(Context context) {
        if (backHomeAd != null) {
            backHomeAd.show(context);
        }
    }

    // At most 20 native ad shows within 24 hours
    public boolean canShowNativeAd(long time) {
        // The stored list is oldest-first, because saveNativeAdShowTime appends at the end and
        // drops index 0. Example: with 20 entries, if the oldest is 23 hours before time the
        // result is false; if it is 25 hours before, the result is true. Fewer than 20 entries
        // always gives true.
        String usageTimes = PrefsUtils.get("native_ad_show_times", "");
        if (!usageTimes.isEmpty()) {
            List<Long> times = GsonUtils.fromJson(usageTimes, new TypeToken<List<Long>>() {
            }.getType());
            if (times.size() >= 20 && time - times.get(0) <= DAY_MILLIS) {
                return false;
            }
        }
        return true;
    }

    public boolean isAdActivity(Activity activity) {
        // Compares exact classes, so subclasses of these ad screens are not matched.
        return activity != null && (activity.getClass().equals(AdActivity.class) ||
                activity.getClass().equals(AudienceNetworkActivity.class));
    }

    public void showResultAd(Context context, FrameLayout frameLayout) {
        if (resultAd != null) {
            resultAd.show(context, frameLayout);
        }
    }

    /**
     * Allowed when network state is ignored or when ConnectManager reports no connection.
     */
    public boolean isAdAllowed() {
        return networkIgnored || !ConnectManager.getInstance().isConnected();
    }

    public boolean shouldShowAd() {
        // VIP status is read from UserManager on each call, so a change there takes effect without
        // calling setVip.
        return !UserManager.getInstance().isVip() && adEnabled;
    }

    public void setNetworkIgnored(boolean networkIgnored) {
        this.networkIgnored = networkIgnored;
    }

    /**
     * The list is capped at 20: when it is full, the oldest entry is removed before the new time
     * is appended. Example: with 20 stored times the list stays at 20, with the first one replaced
     * by the newest at the end.
     */
    public void saveNativeAdShowTime(long time) {
        String nativeTime = PrefsUtils.get("native_ad_show_times", "");
        if (!nativeTime.isEmpty()) {
            List<Long> timeList = GsonUtils.fromJson(nativeTime, new TypeToken<List<Long>>() {
            }.getType());
            if (!CollectionUtils.isEmpty(timeList)) {
                if (timeList.size() >= 20) {
                    timeList.remove(0);
                }
                timeList.add(time);
                PrefsUtils.put("native_ad_show_times", GsonUtils.toJson(timeList));
            }
        } else {
            List<Long> timeList = new ArrayList<>();
            timeList.add(time);
            PrefsUtils.put("native_ad_show_times", GsonUtils.toJson(timeList));
        }

    }

    public String getSplashLoadFlag(String placement) {
        // The flag is kept per placement under a prefixed key. The result is an empty string when
        // no flag was ever set.
        return PrefsUtils.get("HAS_LOAD_PLASH_" + placement, "");
    }

    public void setLoaded(boolean isLoaded) {
        this.loaded = isLoaded;
    }

    public void setSplashLoadFlag(String placement, String flag) {
        PrefsUtils.put("HAS_LOAD_PLASH_" + placement, flag);
    }

    public void reserved(String placement, String unitId) {
    }
}
