package com.melnovio.common.api;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.url.UrlSwitcher;
import com.melnovio.common.DebugFlags;
import com.melnovio.common.R;
import com.melnovio.common.app.AppAdController;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Picks the API host from UrlSwitcher's candidates: each is probed with GET /ping, three failures
 * move on to the next one, and when all have failed UrlSwitcher starts over at the first.
 */
public class ApiHostChecker {
    public static int urlTestTimes;
    private static volatile String host;
    private static String firstHost;
    private static long hostTestTime;
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    public static void init(Context context) {
        // Builds other than release use the test host only.
        UrlSwitcher.getInstance().init(context, !DebugFlags.isReleaseBuild());
        firstHost = context.getResources().getStringArray(R.array.product_url)[0];
        host = UrlSwitcher.getInstance().getCurrentUrl();
    }

    public static void check() {
        long start = System.currentTimeMillis();
        UrlSwitcher switcher = UrlSwitcher.getInstance();
        switcher.resetFailCount();
        String first = switcher.getCurrentUrl();
        String url = first;
        urlTestTimes = 0;
        while (true) {
            urlTestTimes++;
            if (ping(url)) {
                switcher.resetFailCount();
                break;
            }
            switcher.reportFailure(url);
            url = switcher.getCurrentUrl();
            // Every third failure marks a host; back at the first tested, or at the first of the list
            // (where UrlSwitcher starts over), means every host has failed.
            if (urlTestTimes % 3 == 0 && (url.equals(first) || url.equals(firstHost))) {
                LogUtils.w("all api hosts failed, use " + url);
                break;
            }
        }
        host = url;
        hostTestTime = System.currentTimeMillis() - start;
        LogUtils.i("api host => " + host + " tested " + urlTestTimes + " times in " + hostTestTime + " ms");
        // The app's public address as the chosen host sees it.
        AdApi.getInstance().getIpInfo().subscribe(AppAdController.getInstance()::setAppInfo,
                e -> LogUtils.w("get ip error => " + e));
    }

    private static boolean ping(String url) {
        Request request = new Request.Builder().url(HttpUrl.get(url).resolve("/ping")).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            LogUtils.w("ping " + url + " failed => " + e);
            return false;
        }
    }

    public static String getHost() {
        return host;
    }

    public static long getHostTestTime() {
        return hostTestTime;
    }
}
