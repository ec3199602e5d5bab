package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.line.available.NetworkBinder;
import com.melnovio.common.user.UserManager;
import com.tordevio.core.CoreTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import rxhttp.wrapper.cahce.CacheMode;
import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = CoreTestApp.class)
public class AdApiTest {
    private Application app;
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubApi.start(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<ErrorWrapper> errorsOf(io.reactivex.Observable<?> call) {
        List<ErrorWrapper> errors = new ArrayList<>();
        call.blockingSubscribe(next -> { }, new ErrorConsumer() {
            @Override
            public void invoke(ErrorWrapper error) {
                errors.add(error);
            }
        });
        return errors;
    }

    @Test
    public void hostCheckFailsOverAndIpComesFromTheServer() throws Exception {
        // the check picked the first host and asked it for the app's address
        assertEquals(1, ApiHostChecker.urlTestTimes);
        assertEquals("http://127.0.0.1:18080/", ApiHostChecker.getHost());
        long deadline = System.currentTimeMillis() + 5000;
        while (AppAdController.getInstance().getAppInfo().getIp() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("127.0.0.1", AppAdController.getInstance().getAppInfo().getIp());
        // the network bypass looks up /ip through RxHttp on the API host
        server.requests.clear();
        NetworkBinder.getInstance().bypassProcessNetwork();
        deadline = System.currentTimeMillis() + 5000;
        while (!server.requests.contains("GET /ip") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(server.requests.contains("GET /ip"));

        // no host answers: three tries each, then back to the first
        server.stop();
        ApiHostChecker.check();
        assertEquals(6, ApiHostChecker.urlTestTimes);
        assertEquals("http://127.0.0.1:18080/", ApiHostChecker.getHost());
        server = new StubApiServer().start();
    }

    @Test
    public void userIsRegisteredAndKept() {
        assertEquals(1001, UserManager.getInstance().fetchUserInfo().blockingFirst().user_id);
        assertEquals(1001, UserManager.getInstance().getUserId());
        assertTrue(UserManager.getInstance().isLogin());
        assertFalse(UserManager.getInstance().isVip());
        assertTrue(server.requests.contains("POST /user/info"));
    }

    @Test
    public void adsConfigIsCachedAndErrorsAreWrapped() {
        // nothing stored yet: the cache-only read fails (AdManager then loads its bundled config)
        List<ErrorWrapper> errors = errorsOf(AdApi.getInstance().getAdsInfo(CacheMode.ONLY_CACHE));
        assertEquals(504, errors.get(0).getCode());
        AdsInfo fetched = AdApi.getInstance().getAdsInfo(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).blockingFirst();
        assertEquals(4, fetched.getAd_list().size());
        server.stop();
        AdsInfo cached = AdApi.getInstance().getAdsInfo(CacheMode.ONLY_CACHE).blockingFirst();
        assertEquals("splash", cached.getAd_list().get(0).getAd_place());
        // server down: a network error
        errors = errorsOf(AdApi.getInstance().getGoodList("subscription"));
        assertEquals(-1, errors.get(0).getCode());
    }

    @Test
    public void serverRefusalBecomesErrorWrapperWithItsCode() throws Exception {
        List<Integer> noLine = new ArrayList<>();
        noLine.add(999);
        List<ErrorWrapper> errors = errorsOf(AdApi.getInstance().getConnectInfo(10, noLine, "auto", null));
        assertEquals(1001, errors.get(0).getCode());
        assertTrue(errors.get(0).getMessage().startsWith("no line available"));
    }
}
