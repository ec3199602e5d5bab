package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Pangle's TTAdManager: its loader answers on the main thread with a placeholder
 * full-screen video ad, or with error 40006 when there is no code id.
 */
public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return (adSlot, listener) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (adSlot.getCodeId() != null && !adSlot.getCodeId().isEmpty()) {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                listener.onFullScreenVideoCached();
            } else {
                listener.onError(40006, "code id is empty");
            }
        });
    }
}
