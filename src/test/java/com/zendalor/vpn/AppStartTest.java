/*
 * Runs the real application under Robolectric against a local stub API server. StartHost gives the
 * JVM a process name and follows the launcher through to the main screen. The test instance
 * subscribes to EventBus and records foreground and background events in order, so each test can
 * check which switches happened. The tests cover setup only in the main process, separate
 * preferences in a second process, and the splash on a return after ten seconds away. They also
 * cover two full connect and disconnect rounds through a local ss-server, and a purchase report
 * that is cached on failure and sent at the next open.
 */
package com.zendalor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.Disconnect;
import com.dralarex.shadowsocks.SsHost;
import com.melnovio.common.adcontrol.AdManager;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.app.AppLifecycleEvents;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.pay.PayManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.view.BlackBgImageView;
import com.tordevio.core.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubApiServer;

/**
 * The app's start from the launcher in the main process, the start of another process, the
 * foreground and background switches, and a connect from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = {StartHost.ProvidersFirst.class, SsHost.ShadowBuilder.class})
public class AppStartTest {
    // Set by each test and stopped in tearDown, so the next test can bind the API port again.
    private StubApiServer server;
    // Kept so tearDown can destroy the screen a test launched. It stays null when a test never
    // reached that screen.
    private ActivityController<MainActivity> main;
    // Lifecycle events in arrival order, filled by the two subscriber methods below.
    private final List<Object> events = new ArrayList<>();

    @After
    public void tearDown() {
        // The screen leaves EventBus; the singletons it reached live on in this sandbox.
        if (main != null) {
            main.destroy();
        }
        // Checked first, because a test can fail before it registers.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (server != null) {
            server.stop();
        }
        // Ends the process StartHost started to carry the process name.
        StartHost.end();
    }

    @Subscribe
    public void onForeground(AppLifecycleEvents.AppForegroundEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onBackground(AppLifecycleEvents.AppBackgroundEvent event) {
        events.add(event);
    }

    @Test
    public void mainProcessRunsSetupAndShowsStubRegions() throws Exception {
        // 18388 is the line port already in the stub's data file, so startApi leaves the data
        // unchanged.
        server = StartHost.startApi(18388);
        // The package name on its own names the main process, where the app runs its setup.
        Application app = StartHost.createApp("com.zendalor.vpn");
        // Registered before launch so the first foreground event of the start is recorded.
        EventBus.getDefault().register(this);
        main = StartHost.launch(app, screen -> { });
        // The ping request shows that the main process's setup reached the API server.
        assertTrue(server.requests.contains("GET /ping"));
        assertTrue(events.get(0) instanceof AppLifecycleEvents.AppForegroundEvent);
        ListView list = main.get().findViewById(R.id.lv_regions);
        // The list fills asynchronously, hence the wait for all six rows. Positions 2, 3 and 5 are
        // checked below.
        StartHost.await(() -> list.getCount() == 6, 10000);
        // the user the API server gave, fetched before the regions
        assertEquals(1001, UserManager.getInstance().getUserId());
        // headers, then auto and the free regions, then the paid one
        assertEquals("US West", ((RegionList.Region) list.getItemAtPosition(2)).name);
        assertEquals("Tokyo", ((RegionList.Region) list.getItemAtPosition(3)).name);
        assertEquals("US East", ((RegionList.Region) list.getItemAtPosition(5)).name);
        // No connection has been made yet, so the status reads disconnected.
        assertEquals(main.get().getString(R.string.start_status_disconnected),
                ((TextView) main.get().findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void otherProcessKeepsOwnPrefsAndSkipsSetup() throws Exception {
        server = StartHost.startApi(18388);
        // The :vpn suffix names a second process of the same package.
        Application app = StartHost.createApp("com.zendalor.vpn:vpn");
        EventBus.getDefault().register(this);
        PrefsUtils.put("probe", "x");
        // The preferences file is named after the process, so this process writes to its own file
        // and not the main one's.
        assertEquals("x", app.getSharedPreferences("share_com.zendalor.vpn:vpn", Context.MODE_PRIVATE).getString("probe", null));
        Robolectric.buildActivity(Activity.class).setup();
        StartHost.await(() -> true, 500);
        // Neither a lifecycle event nor a ping appears in this process.
        assertTrue(events.isEmpty());
        assertFalse(server.requests.contains("GET /ping"));
    }

    @Test
    public void backgroundAndForegroundSwitches() throws Exception {
        server = StartHost.startApi(18388);
        Application app = StartHost.createApp("com.zendalor.vpn");
        // Launched before registering, so events holds only the switches made below.
        main = StartHost.launch(app, screen -> { });
        // The return after ten seconds below expects the boot screen, so the test first waits
        // until an ad is cached.
        StartHost.await(() -> AdManager.getInstance().hasAdCache(), 10000);
        EventBus.getDefault().register(this);

        // Stopping the only screen sends the app to the background.
        main.pause().stop();
        assertTrue(events.get(0) instanceof AppLifecycleEvents.AppBackgroundEvent);
        // The ten-second mark has not passed yet.
        assertFalse(AdManager.getInstance().isBackOverTenSeconds());

        // Back within ten seconds (and the splash interval): no splash.
        main.restart().resume();
        assertTrue(events.get(1) instanceof AppLifecycleEvents.AppForegroundEvent);
        // No activity is started on this quick return.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();

        // Away for over ten seconds, and the splash shown at launch was over five minutes ago.
        StartHost.await(() -> AdManager.getInstance().isBackOverTenSeconds(), 15000);
        // The splash time is moved six minutes back, so it is past the five-minute interval
        // without waiting.
        PrefsUtils.put("SPLASH_AD_SHOW_TIME", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6));
        // restart without resume is enough for the boot screen to be started and for the black
        // overlay to be added as the decor view's last child.
        main.restart();
        assertEquals(BootActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof BlackBgImageView);
        // The boot screen covers the main one; the overlay goes when the main one stops.
        main.stop();
        // Every child is checked, so no overlay may be left anywhere in the decor.
        for (int i = 0; i < decor.getChildCount(); i++) {
            assertFalse(decor.getChildAt(i) instanceof BlackBgImageView);
        }
    }

    @Test
    public void connectsFromMainScreenThroughSsLocalAndDisconnects() throws Exception {
        // One free port is both the line port in the stub's data and the ss-server's listen port,
        // so the app's line leads to this local server.
        int linePort = SsHost.freePort();
        server = StartHost.startApi(linePort);
        Process line = SsHost.startSsServer(linePort, "stub-pass", "chacha20-ietf-poly1305");
        Application app = StartHost.createApp("com.zendalor.vpn");
        // base is the folder whose path SsHost.processes uses to find this connection's processes.
        File base = StartHost.prepareVpn(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            main = StartHost.launch(app, screen -> { });
            MainActivity activity = main.get();
            TextView status = activity.findViewById(R.id.tv_status);
            ListView list = activity.findViewById(R.id.lv_regions);
            StartHost.await(() -> list.getCount() == 6, 10000);
            // Position 2 is US West, as the first test checks.
            list.performItemClick(null, 2, 0);
            assertEquals("US West", RegionManager.getInstance().getSelectedName());
            // the server's switch for traffic stats
            AppAdController.getInstance().getAppConfig().is_enable_aliyun_log = true;

            // There are two rounds: the first disconnects with the connect button, the second
            // through the notification's cancel action.
            for (int i = 0; i < 2; i++) {
                activity.findViewById(R.id.btn_connect).performClick();
                StartHost.await(() -> activity.getString(R.string.start_status_connected).contentEquals(status.getText()), 30000);
                // ss-local, ss-tunnel, pdnsd and tun2socks (which holds the tun descriptor) run
                assertEquals(4, SsHost.processes(base.getPath()).size());
                // The running connection shows exactly one notification.
                assertEquals(1, shadowOf(notifications).size());
                // the tun: its address and DNS, the public routes only
                assertTrue(SsHost.ShadowBuilder.calls.containsAll(List.of("address 26.26.26.1/24", "dns 1.1.1.1", "route 8.0.0.0/7")));
                // No default route is added to the tun.
                assertFalse(SsHost.ShadowBuilder.calls.contains("route 0.0.0.0/0"));
                // The network check (1 = passed) went through ss-local and the line to the stub server.
                int connects = i + 1;
                // Only reports whose check passed are counted. Their number must equal the
                // connections made so far, so there is one per connect.
                StartHost.await(() -> server.reports("client_connect_log").stream().filter(r -> "1".equals(r.get("checkVpn"))).count() == connects, 15000);
                // The latest connect's report is the last one in the list.
                Map<String, String> log = server.reports("client_connect_log").get(connects - 1);
                assertEquals("US-W-1", log.get("server_name"));
                assertEquals("US West", log.get("selectRegion"));
                // actionPath is also the failure message, so a wrong path shows up in the test
                // output.
                assertTrue(log.get("actionPath"), log.get("actionPath").startsWith("start->getLines->getSession->setupProfile->connect-success->connect-on"));
                // the previous connection's live check and traffic reach the server (once: asserted below)
                StartHost.await(() -> server.reports("client_live_info").size() >= connects - 1
                        && server.reports("client_traffic").size() >= connects - 1, 10000);

                if (i == 0) {
                    activity.findViewById(R.id.btn_connect).performClick();
                } else {
                    // the notification's cancel action
                    Robolectric.buildActivity(Disconnect.class, new Intent(app, Disconnect.class).setAction(Constants.Action.CLOSE)).create();
                }
                StartHost.await(() -> activity.getString(R.string.start_status_disconnected).contentEquals(status.getText()), 15000);
                // processes killed (tun2socks with the tun descriptor), notification cancelled
                StartHost.await(() -> !running(base) && shadowOf(notifications).size() == 0, 10000);
            }
            // After two rounds exactly one of each has arrived: the first connection's, sent
            // during the second round.
            assertEquals(1, server.reports("client_live_info").size());
            assertEquals(1, server.reports("client_traffic").size());
        } finally {
            // In finally, so the ss-server and any leftover connection processes end even when an
            // assertion fails.
            line.destroy();
            StartHost.killAll(base);
        }
    }

    @Test
    public void paidPurchaseIsChargedAndAFailedReportIsSentAtTheNextOpen() throws Exception {
        server = StartHost.startApi(18388);
        Application app = StartHost.createApp("com.zendalor.vpn");
        // Gives the test billing client two subscription products; the second list is empty.
        BillingClient.setTestInventory(List.of(new SkuDetails("{\"productId\":\"sub_monthly\",\"type\":\"subs\"}"),
                new SkuDetails("{\"productId\":\"sub_yearly\",\"type\":\"subs\"}")), List.of());
        main = StartHost.launch(app, screen -> { });
        TextView month = main.get().findViewById(R.id.tv_price_month);
        // A non-empty price shows that the product details reached the screen.
        StartHost.await(() -> month.getText().length() > 0, 10000);
        String paid = "{\"productId\":\"sub_monthly\",\"purchaseToken\":\"tok-1\"}";
        // The next purchase flow returns this purchase with its signature.
        BillingClient.setTestNextPurchase(new Purchase(paid, "sig-1"));
        month.performClick();
        StartHost.await(() -> UserManager.getInstance().isVip(), 10000);
        // The charge request carries the purchase's JSON and signature unchanged.
        assertEquals(paid, server.charges.get(0).get("original_json"));
        assertEquals("sig-1", server.charges.get(0).get("signature"));
        // Nothing is left cached once the report has succeeded.
        assertFalse(PayManager.getInstance().hasPayResults());

        // the next purchase's report fails: it stays cached and is sent when the main screen opens again
        server.stop();
        // Taken as a baseline, so a new toast for the failed report can be detected.
        int toasts = ShadowToast.shownToastCount();
        String renewed = "{\"productId\":\"sub_yearly\",\"purchaseToken\":\"tok-2\"}";
        BillingClient.setTestNextPurchase(new Purchase(renewed, "sig-2"));
        main.get().findViewById(R.id.tv_price_year).performClick();
        StartHost.await(() -> ShadowToast.shownToastCount() > toasts, 10000);
        // The failed report stays cached.
        assertTrue(PayManager.getInstance().hasPayResults());
        main.destroy();
        // A fresh server starts with an empty charges list, so index 0 below is the resent report.
        server = StartHost.startApi(18388);
        // Built directly, not through launch, so only the main screen's open can trigger the
        // resend.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StartHost.await(() -> !PayManager.getInstance().hasPayResults(), 10000);
        assertEquals(renewed, server.charges.get(0).get("original_json"));
        assertEquals("sig-2", server.charges.get(0).get("signature"));
    }

    /** A process of this connection (ss-local, ss-tunnel, tun2socks …) is alive. */
    private static boolean running(File base) {
        // SsHost.processes throws checked exceptions, which the BooleanSupplier passed to await
        // can't throw. They are rethrown as an AssertionError, which fails the test.
        try {
            return !SsHost.processes(base.getPath()).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
