/*
 * Application base that configures the API layer in every process and, in the main process, starts
 * the SDKs and tracks whether any activity is visible. onCreate stores the static context, calls
 * ApiConfig.init and the subclass hook, then runs initSdks. initSdks registers the lifecycle
 * callbacks that count started activities. When the count rises from 0, the app is returning to
 * the foreground: it may cover the activity with a black view and launch the boot activity for a
 * splash ad, then flags AppAdController and posts a foreground event. When the count drops back to
 * 0, it sends background notifications instead.
 */
package com.melnovio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.util.ActivityUtils;
import com.tordevio.core.util.thread.ThreadPool;
import com.tordevio.core.log.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dralarex.shadowsocks.FobSs;
import com.melnovio.common.adcontrol.AdManager;
import com.melnovio.common.api.ApiConfig;
import com.melnovio.common.api.ApiHostChecker;
import com.melnovio.common.api.ApiInitializer;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.app.AppLifecycleEvents;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.view.BlackBgImageView;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseApp extends FobApp {
    /**
     * Set in onCreate, so getAppContext2 returns null before that; the background task in initSdks
     * reads it only after it has been assigned.
     */
    public static Context appContext2;

    static {
        // The static initializer runs when the class loads, so LogManager debug is off before
        // onCreate runs.
        LogManager.setDebug(false);
    }

    public static Context getAppContext2() {
        return appContext2;
    }

    /**
     * Started-minus-stopped activity count; 0 means nothing is visible. When switching screens,
     * the new activity's onStart comes before the old one's onStop, so the count goes 1, 2, 1 and
     * never passes through 0.
     */
    private int activityCount = 0;

    /**
     * Only activities that got the black overlay in addBackgroundView, so removeBackgroundView can
     * skip every other activity.
     */
    private List<Activity> activities = new LinkedList<>();

    private void registerActivityCallbacks2() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                ActivityUtils.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // The check comes before the increment, so the first start after the app was fully
                // stopped sees 0, for example on a return from the home screen.
                if (activityCount == 0) {
                    // The splash is shown only when ActivityStack reports an instance of
                    // FobSs.sMainCls and AdManager allows a splash ad.
                    boolean containsMain = ActivityStack.getInstance().containsActivity(FobSs.sMainCls);
                    if (containsMain && AdManager.getInstance().canShowSplashAd()) {
                        // The overlay goes onto the returning activity before the boot activity
                        // starts, so that activity is covered during the transition.
                        addBackgroundView(activity);
                        LogUtils.i("start splash to show ad");
                        startBootActivity(activity);
                    }

                    // Runs on every return to the foreground, whether or not the splash was
                    // launched.
                    AppAdController.getInstance().setInBackground(false);
                    LogUtils.i("back to app");
                    EventBus.getDefault().post(new AppLifecycleEvents.AppForegroundEvent());
                }
                ++activityCount;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Tried on every stop; for an activity not in the list it does nothing.
                removeBackgroundView(activity);
                --activityCount;
                //如果退出应用
                if (activityCount == 0) {
                    AppAdController.getInstance().setInBackground(true);
                    AdManager.getInstance().onAppBackground();
                    RegionManager.getInstance().onAppBackground();

                    LogUtils.i("leave app");
                    EventBus.getDefault().post(new AppLifecycleEvents.AppBackgroundEvent());
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * ApiHostChecker.init runs on the main thread before the callbacks and ApiInitializer; only
     * check() and device lookup go to the ThreadPool. A Crashlytics failure only logs a warning,
     * so Picasso setup still runs.
     */
    protected void initSdks() {
        ApiHostChecker.init(this);
        registerActivityCallbacks2();
        ApiInitializer.init(this);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ApiHostChecker.check();
                //获取设备信息
                DeviceInfo.getInstance().init(BaseApp.getAppContext2());
            }
        });
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception e) {
            LogUtils.w("setCrashlyticsCollectionEnabled Exception => " + e);
        }

        Picasso.get().setIndicatorsEnabled(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext2 = this;
        // A release build uses VPN_SVPN and any other build uses VPN_SVPN_BETA; because
        // isReleaseBuild returns true, "svpn" is passed. This runs in every process, before the
        // main-process check.
        ApiConfig.init(!DebugFlags.isReleaseBuild() ? Constants2.VpnProduct.VPN_SVPN_BETA : Constants2.VpnProduct.VPN_SVPN, Constants2.Language.LANG_EN);
        // The subclass hook runs in every process, while initSdks runs only when isMainProcess
        // reports true.
        registerActivityCallbacks();
        if (isMainProcess()) {
            initSdks();
        }

    }

    /**
     * Only BaseTikActivity instances get the overlay. It is added last to the decor view at full
     * size, so it draws above the content.
     */
    private void addBackgroundView(@NonNull Activity activity) {
        if (activity instanceof BaseTikActivity) {
            LogUtils.i("add bg view");
            ImageView bgView = new BlackBgImageView(activity);
            bgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bgView.setBackgroundResource(R.drawable.alpha_black_bg);
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            rootView.addView(bgView);
            activities.add(activity);
        }
    }

    /**
     * Looks for a BlackBgImageView among the decor view's children and drops the activity from the
     * list when it finds one. The childCount > 1 guard skips a decor that holds only its content
     * child.
     */
    private void removeBackgroundView(@NonNull Activity activity) {
        if (activities != null && activities.contains(activity)) {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            int childCount = rootView.getChildCount();
            LogUtils.i("remove bg view size = " + childCount);
            if (childCount > 1) {
                for (int index = 0; index < childCount; index++) {
                    View view = rootView.getChildAt(index);
                    if (view instanceof BlackBgImageView) {
                        LogUtils.i("remove bg!!! ");
                        rootView.removeView(view);
                        activities.remove(activity);
                    }
                }
            }
        }
    }

    private void startBootActivity(Activity activity) {
        Intent spl = new Intent(activity, FobSs.sBootCls);
        activity.startActivity(spl);
        // overridePendingTransition must follow startActivity to apply scale_in as the enter
        // animation and alpha_out as the exit animation.
        activity.overridePendingTransition(R.anim.scale_in, R.anim.alpha_out);
    }


    /**
     * Called from onCreate in every process, after ApiConfig.init and before initSdks.
     */
    protected abstract void registerActivityCallbacks();
}
