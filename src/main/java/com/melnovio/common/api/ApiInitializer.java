package com.melnovio.common.api;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import rxhttp.wrapper.param.RxHttp;

/**
 * Sets up the HTTP stack once: the OkHttp client with its response cache (for CacheMode) behind
 * RxHttp, and a global Rx error handler so that requests subscribed without an error consumer only
 * log their failure.
 */
public class ApiInitializer {

    public static void init(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(new Cache(new File(context.getCacheDir(), "api"), 1024 * 1024))
                .build();
        RxHttp.init(client);
        RxJavaPlugins.setErrorHandler(e -> LogUtils.w("rx error without consumer => " + e));
    }
}
