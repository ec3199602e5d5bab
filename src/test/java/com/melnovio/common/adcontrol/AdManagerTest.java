package com.melnovio.common.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dralarex.shadowsocks.FobSs;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.melnovio.common.R;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.api.ApiHostChecker;
import com.melnovio.common.api.ApiInitializer;
import com.sun.net.httpserver.HttpServer;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import rxhttp.wrapper.cahce.CacheMode;

/** JOBS row 8: ad placements over the SDK stand-ins, config from the server cache or ad_config.json. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** What the API server answers on /ads in the cache test: sources out of priority order. */
    private static final String SERVER_ADS = "{\"code\":0,\"ad_list\":["
            + "{\"ad_place\":\"MAIN\",\"ad_source\":["
            + source("admob", "native", "ca-app-pub-3940256099942544/2247696110", 2, 1)
            + "," + source("admob", "native", "", 1, 1) + "]},"
            + "{\"ad_place\":\"splash\",\"ad_source\":[" + source("admob", "app_open", "", 1, -1) + "]},"
            + "{\"ad_place\":\"back_home\",\"ad_source\":[" + source("facebook", "interstitial", "", 1, -1)
            + "," + source("pangle", "interstitial", "945839881", 2, -1) + "]}]}";

    private Application app;
    private Activity activity;
    private HttpServer server;
    /**
     * Counts click-over reports reaching the server. The click-limit test expects exactly one.
     */
    private final AtomicInteger clickOverReports = new AtomicInteger();

    /**
     * Builds one ad_source JSON object with type, ad_type, unit_id and priority. A negative
     * nativeType leaves out ad_config, which is how the full-screen sources are written. Any other
     * value adds ad_config with that native_type and all four element flags set to true. For
     * example, source("admob", "native", "", 1, 1) gives priority 1 and native_type 1.
     */
    private static String source(String type, String adType, String unit, int priority, int nativeType) {
        return "{\"type\":\"" + type + "\",\"ad_type\":\"" + adType + "\",\"unit_id\":\"" + unit + "\",\"priority\":" + priority
                + (nativeType < 0 ? "" : ",\"ad_config\":{\"native_type\":" + nativeType
                + ",\"is_logo_enable\":true,\"is_title_enable\":true,\"is_content_enable\":true,\"is_callto_enable\":true}") + "}";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FobApp.appContext = app;
        FobSs.sContext = app;
        ApiHostChecker.init(app);
        ApiInitializer.init(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ad/click_over")) {
                clickOverReports.incrementAndGet();
            }
            // Only /ads gets the ad list; click reports and anything else get the bare success
            // body.
            byte[] body = (path.equals("/ads") ? SERVER_ADS : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // max-age lets the HTTP layer keep the /ads answer in its cache. The cache test reads
            // that answer after the server has stopped.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setup() takes the activity through create, start and resume, so it can host views and
        // start other activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's part: FobApp's activity callbacks push every created activity.
        ActivityStack.getInstance().pushActivity(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // The singleton sits in a private static field named instance. It is unregistered from
        // EventBus before the field is nulled. Otherwise the old manager would keep receiving
        // events during the next test, next to the fresh one that getInstance creates.
        Field field = AdManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        EventBus.getDefault().unregister(field.get(null));
        field.set(null, null);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of looper idling plus a 10 ms sleep, about five seconds. The assert
        // after the loop fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private FrameLayout frame() {
        // The frame is set as the content view so the ad view later added to it is attached to the
        // activity's window.
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        return frame;
    }

    @Test
    public void bundledConfigServesEveryPlacement() throws Exception {
        AdManager ads = AdManager.getInstance();
        FrameLayout mainFrame = frame();
        // The frame is handed over before initAdData, so the main ad has a container when it
        // loads.
        ads.showMainAd(activity, mainFrame);
        // No cached config yet (and no server, whose answer could be cached first): AdsErrorConsumer falls back
        // to assets/ad_config.json.
        server.stop(0);
        ads.initAdData(false, "", "");
        idleUntil(ads::isMainAdReady);

        assertTrue(ads.showMain());
        assertTrue(ads.isMainAdShown());
        View adView = mainFrame.getChildAt(0);
        assertTrue(adView instanceof UnifiedNativeAdView);
        assertNull(adView.findViewById(R.id.tv_ad_title)); // native_type 0: style_1
        assertEquals("Test Ad", ((TextView) adView.findViewById(R.id.tv_ad_headline)).getText().toString());
        assertEquals("Install", ((Button) adView.findViewById(R.id.btn_callto)).getText().toString());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.iv_app_icon).getVisibility());
        assertNotNull(adView.findViewById(R.id.btn_close));

        // connect_result loads on its first show; native_type 3 has no close button.
        FrameLayout resultFrame = new FrameLayout(activity);
        ads.showResultAd(activity, resultFrame);
        // The first call only starts the connect_result load, so there is nothing to show yet.
        assertFalse(ads.showResultHome());
        // Nothing has shown on this placement, so its interval has not started.
        assertTrue(ads.isResultIntervalPassed());
        idleUntil(() -> ads.resultAd.isReady());
        assertTrue(ads.showResultHome());
        assertNull(resultFrame.getChildAt(0).findViewById(R.id.btn_close));
        // A show restarts the result interval, so the check now fails.
        assertFalse(ads.isResultIntervalPassed());

        // back_home preloads its interstitial, which shows in the SDK's AdActivity.
        ads.showBackHomeAd(activity);
        idleUntil(() -> ads.backHomeAd.isReady());
        assertTrue(ads.showBackHome());
        // getNextStartedActivity removes the intent it returns, so later calls see only newer
        // starts.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        // An interstitial is used up by its show.
        assertFalse(ads.backHomeAd.isReady());

        // splash: app-open ad; a show stores the time that holds off the next splash.
        ads.showSplashAd(activity, new FrameLayout(activity));
        idleUntil(() -> ads.splashAd.isReady());
        assertTrue(ads.isSplashIntervalPassed());
        assertTrue(ads.showSplash());
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored show time now holds off the next splash.
        assertFalse(ads.isSplashIntervalPassed());
        // shown once, the held ad fails to show again: it is dropped and a new one loads and shows
        ads.splashAd.show();
        assertFalse(ads.splashAd.isReady());
        idleUntil(() -> ads.splashAd.isReady());
        // The second successful show starts another AdActivity, popped below like the first.
        assertTrue(ads.splashAd.show());
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverCacheConfigWithWaterfallAndFallbacks() throws Exception {
        // An earlier run's network fetch has written the cache.
        assertEquals(3, AdApi.getInstance().getAdsInfo(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).blockingFirst().getAd_list().size());
        server.stop(0);

        AdManager ads = AdManager.getInstance();
        FrameLayout mainFrame = frame();
        ads.showMainAd(activity, mainFrame);
        ads.showSplashAd(activity, new FrameLayout(activity));
        ads.showBackHomeAd(activity);
        // Unlike the other tests, the second argument is non-empty. The back_home fallback further
        // down depends on it.
        ads.initAdData(false, "5143666", "");
        // main: the priority-1 unit fails, the waterfall loads the priority-2 one (native_type 1).
        idleUntil(ads::isMainAdReady);
        idleUntil(() -> ads.backHomeAd.isReady());
        // The splash place lists a single source whose unit id is empty, like the main source that
        // fails.
        assertFalse(ads.splashAd.isReady());

        // splash failed: the main ad shows instead, and the splash interval is not restarted.
        assertTrue(ads.showSplash());
        // Because the splash ad itself never showed, its interval stays passed.
        assertTrue(ads.isSplashIntervalPassed());
        View adView = mainFrame.getChildAt(0);
        assertEquals("Test Ad", ((TextView) adView.findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("Install", ((Button) adView.findViewById(R.id.btn_install)).getText().toString());
        // layout settles: the logo's margin under the media is set once, not on every pass
        for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(adView.findViewById(R.id.iv_logo).isLayoutRequested());

        // back_home: Facebook fails, Pangle (set up with an id) shows its full-screen ad.
        assertTrue(ads.showBackHome());
        // The full-screen ad appears as a dialog. Dismissing it lets back_home load its next ad.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(() -> ads.backHomeAd.isReady());
    }

    @Test
    public void clickLimitBlocksEveryShowAndReportsOnce() throws Exception {
        AdManager ads = AdManager.getInstance();
        FrameLayout mainFrame = frame();
        ads.showMainAd(activity, mainFrame);
        ads.showBackHomeAd(activity);
        ads.initAdData(false, "", "");
        // Both placements must be ready before the clicks, so the limit check covers a loaded
        // interstitial as well.
        idleUntil(() -> ads.isMainAdReady() && ads.backHomeAd.isReady());
        assertTrue(ads.showMain());

        // Four clicks on the call-to-action button push the manager over its click limit.
        for (int i = 0; i < 4; i++) {
            mainFrame.getChildAt(0).findViewById(R.id.btn_callto).performClick();
        }
        assertTrue(ads.overClickLimit());
        // From here every show method returns false, as does canShowSplashAd, however ready the
        // ads are.
        assertFalse(ads.showMain());
        assertFalse(ads.showBackHome());
        assertFalse(ads.showSplash());
        assertFalse(ads.showResultHome());
        assertFalse(ads.canShowSplashAd());
        idleUntil(() -> clickOverReports.get() == 1);
        // After the first report arrives, 300 ms more must pass with no second report.
        Thread.sleep(300);
        assertEquals(1, clickOverReports.get());
    }

    @Test
    public void nativeShowsCappedAtTwentyADay() throws Exception {
        AdManager ads = AdManager.getInstance();
        FrameLayout mainFrame = frame();
        ads.showMainAd(activity, mainFrame);
        ads.initAdData(false, "", "");
        idleUntil(ads::isMainAdReady);
        // Twenty shows fill the daily cap. The twenty-first is refused, and the main ad stops
        // reporting ready.
        for (int i = 0; i < 20; i++) {
            assertTrue(ads.showMain());
        }
        assertFalse(ads.showMain());
        assertFalse(ads.isMainAdReady());

        // Twenty shows whose oldest is over a day old no longer block.
        long now = System.currentTimeMillis();
        // native_ad_show_times holds a JSON array of millisecond times. The first entry is 25 *
        // 3600000 ms, that is 25 hours, before now, and the other nineteen are now. Only nineteen
        // shows fall within the last day, so one more show is allowed.
        StringBuilder times = new StringBuilder("[" + (now - 25 * 3600_000L));
        for (int i = 1; i < 20; i++) {
            times.append(',').append(now);
        }
        PrefsUtils.put("native_ad_show_times", times.append(']').toString());
        assertTrue(ads.showMain());
    }
}
