/*
 * Checks that each kind of TikReport builder posts one report to its own store on the stub API
 * server, carrying the fields it was given. The test drives the ad, click, feedback, live-info,
 * traffic and event builders, then polls each store with awaitReport and compares fields. A final
 * count shows that a builder that was never started adds no post.
 */
package com.melnovio.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.api.StubApi;
import com.tordevio.core.CoreTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = CoreTestApp.class)
public class TikReportTest {

    /**
     * Polls every 50 ms for up to 10 s, then reads the first report either way, so a store that
     * got nothing in time fails the test at get(0).
     */
    private static Map<String, String> awaitReport(StubApiServer server, String store) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (server.reports(store).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return server.reports(store).get(0);
    }

    @Test
    public void eachBuilderPostsItsStoreAndFields() throws Exception {
        // Started before any report is built and stopped in finally, so the server's port is
        // released even when an assertion fails.
        StubApiServer server = StubApi.start(RuntimeEnvironment.getApplication());
        try {
            TikReport report = TikReport.getInstance();
            AdsInfo.AdListBean.AdSourceBean source = new AdsInfo.AdListBean.AdSourceBean();
            source.unit_id = "main-1";
            source.type = "admob";
            // This chain has no build().report(), so it posts nothing by itself; the assertions
            // below expect its start and load steps to appear in the later report for the same
            // unit id.
            report.withUnitId("main-1").start().loadStart(source, "main");
            report.withUnitId("main-1").loadSuccess().build().report();
            report.clickEvent().start().setAdId("ad-7").clickTimes(3).build().report();
            new FeedbackBuilder().start().setFeedback("slow line", "a@b.c").build().report();
            VpnLiveInfo live = new VpnLiveInfo();
            live.serverIp = "127.0.0.1";
            live.checkTimes = 4;
            report.getLiveInfoReport().setLiveInfo(live).build().send();
            TrafficUploadInfo traffic = new TrafficUploadInfo();
            traffic.rxBytes = 2048;
            report.getTrafficReport().setTraffic(traffic).build().send();
            report.builder().startUploadPackage().build().report();
            // a builder that was never started sends nothing
            new FeedbackBuilder().setFeedback("lost", "x@y.z").build().report();

            Map<String, String> ad = awaitReport(server, "client_ad");
            assertEquals("start->load->loadSuccess", ad.get("actionPath"));
            assertEquals("1", ad.get("loadStatus"));
            assertEquals("main-1", ad.get("unit_id"));
            assertEquals("ad-7", awaitReport(server, "client_ad_user_exp").get("adId"));
            assertEquals("3", awaitReport(server, "client_ad_user_exp").get("clickTimes"));
            Map<String, String> feedback = awaitReport(server, "client_feedback");
            assertEquals("slow line", feedback.get("feedback"));
            // The test sets neither product nor platform, so the feedback builder is expected to
            // fill them in.
            assertEquals("svpn", feedback.get("product"));
            assertEquals("Android", feedback.get("platform"));
            assertEquals("4", awaitReport(server, "client_live_info").get("checkTimes"));
            assertEquals("2048", awaitReport(server, "client_traffic").get("rxBytes"));
            assertEquals("start_upload_package", awaitReport(server, "client_event").get("event"));
            // Leaves time for any late post, such as one from the unstarted builder, to reach the
            // server before counting.
            Thread.sleep(300);
            // Six posts: one each for client_ad, client_ad_user_exp, client_feedback,
            // client_live_info, client_traffic and client_event.
            assertEquals(6, server.reports.size());
            assertTrue(server.reports("client_feedback").size() == 1);
        } finally {
            server.stop();
        }
    }
}
