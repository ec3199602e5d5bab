/*
 * Singleton that picks the base URL: a fixed test URL in test mode, otherwise the first product
 * URL from resources not yet marked as failed. Callers report failures. The third report since the
 * last reset marks the current URL as failed and notifies the listener. The next getCurrentUrl
 * call then moves on, and when every URL has failed the marks are cleared and the first URL is
 * used again.
 */
package com.tordevio.core.url;

import android.content.Context;
import android.text.TextUtils;

import com.tordevio.core.R;
import com.tordevio.core.log.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主域名，备用域名自动切换
 */
public class UrlSwitcher {

    public static final String IP_API_URL = "http://ip-api.com/json";

    private String currentUrl;
    private int failCount;
    private String[] urls;
    /**
     * Keys are URLs marked as failed. The value is the hostname passed to reportFailure, and only
     * the keys are read.
     */
    private Map failedUrls = new ConcurrentHashMap();
    private String testUrl;
    private boolean testMode;
    private OnUrlFailListener listener;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile UrlSwitcher instance;

    private UrlSwitcher() {
    }

    public static UrlSwitcher getInstance() {
        if (instance == null) {
            synchronized (UrlSwitcher.class) {
                if (instance == null) {
                    instance = new UrlSwitcher();
                }
            }
        }
        return instance;
    }

    /**
     * Example with urls [A, B, C]: if failed holds {A}, the result is B; if failed holds {A, B,
     * C}, the map is cleared and the result is A.
     */
    private String pickNextUrl() {
        String next = "";
        for (String ip : urls) {
            if (!failedUrls.containsKey(ip)) {
                next = ip;
                break;
            }
        }

        if (TextUtils.isEmpty(next)) {
            failedUrls.clear();
            next = urls[0];
        }

        currentUrl = next;
        return currentUrl;
    }

    public void init(Context context, boolean isInTestMode) {
        String[] testUrlArray = context.getResources().getStringArray(R.array.test_url);
        // Only the first entry of the test array is used.
        testUrl = testUrlArray[0];
        urls = context.getResources().getStringArray(R.array.product_url);
        currentUrl = getCurrentUrl();
        testMode = isInTestMode;
    }

    public void resetFailCount() {
        failCount = 0;
    }

    public String getCurrentUrl() {
        return testMode ? testUrl : pickNextUrl();
    }

    /**
     * failCount > 2 is reached on the third report after a reset. Marking the URL does not change
     * currentUrl; the next getCurrentUrl call does. In test mode, failures are ignored entirely.
     */
    public void reportFailure(String hostname) {
        if (testMode)//测试模式不用切换链接
            return;
        failCount += 1;
        if (failCount > 2) {
            LogUtils.i("currentUrl fail over 3 times url = " + currentUrl);
            failedUrls.put(currentUrl, hostname);
            if (null != listener) listener.onUrlFailed();
            resetFailCount();
        }
    }

    public void setListener(OnUrlFailListener listener) {
        this.listener = listener;
    }
}
