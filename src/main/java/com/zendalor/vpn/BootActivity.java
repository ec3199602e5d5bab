package com.zendalor.vpn;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.melnovio.common.adcontrol.AdEvents;
import com.melnovio.common.adcontrol.AdManager;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.util.CommonUtils;
import com.tordevio.core.log.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher and splash screen: shows the splash ad and goes on to the main screen when the ad is
 * closed, or when none has shown within AD_WAIT_MS. BaseApp also opens it over the main screen on
 * a return from the background.
 */
public class BootActivity extends BaseTikActivity {

    private static final long AD_WAIT_MS = 3000;
    private static final long AD_POLL_MS = 250;
    private long waited = 0;
    private boolean leaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        EventBus.getDefault().register(this);
        AdManager adManager = AdManager.getInstance();
        if (!adManager.shouldShowAd()) {
            openMain();
            return;
        }
        // The ad config is read once per process; it reaches the placements asynchronously, and
        // a placement bound to this screen rebuilds its sources when it arrives.
        if (!adManager.isLoaded()) {
            adManager.setLoaded(true);
            // The app has no Facebook app id of its own.
            adManager.initAdData(UserManager.getInstance().isVip(), getString(R.string.pangle_app_id), "");
        }
        FrameLayout container = findViewById(R.id.fl_splash_ad);
        adManager.showSplashAd(this, container);
        getHandler().post(this::tryShowAd);
    }

    private void tryShowAd() {
        if (leaving) {
            return;
        }
        if (AdManager.getInstance().showSplash()) {
            LogUtils.i("splash ad shown after " + waited + " ms");
            // A full-screen ad ends with AdFinishEvent; the main ad, which showSplash falls back
            // to, shows on the main screen and does not.
            getHandler().postDelayed(() -> {
                if (!AdManager.getInstance().isAdActivityShowing()) {
                    openMain();
                }
            }, AD_WAIT_MS);
            return;
        }
        waited += AD_POLL_MS;
        if (waited >= AD_WAIT_MS) {
            LogUtils.i("no splash ad within " + AD_WAIT_MS + " ms");
            openMain();
        } else {
            getHandler().postDelayed(this::tryShowAd, AD_POLL_MS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdEvents.AdFinishEvent event) {
        openMain();
    }

    /**
     * Brings the main screen to the front (a running one is kept) and leaves.
     */
    private void openMain() {
        if (leaving) {
            return;
        }
        leaving = true;
        CommonUtils.openMainActivity(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending ad checks as well.
        leaving = true;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
