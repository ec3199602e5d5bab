package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

/**
 * Stand-in internals for Google Mobile Ads (no class of the real API): the load rule and the
 * hand-off of a full-screen placeholder ad to AdActivity, shared by the stand-in's ad classes.
 */
public final class PlaceholderAds {

    public static final String DOMAIN = "com.google.android.gms.ads";

    /**
     * Callbacks of the full-screen ad on screen.
     */
    public interface Listener {
        void onShown();

        void onClicked();

        void onClosed();
    }

    private static Listener pending;

    /**
     * Every load answers later on the main thread, never inside the load call.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * A load without an ad unit id fails; any other id gets the placeholder.
     */
    public static boolean isValidUnit(String unitId) {
        return unitId != null && !unitId.isEmpty();
    }

    public static void present(Context from, Listener listener) {
        pending = listener;
        Intent intent = new Intent(from, AdActivity.class);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    public static Listener take() {
        Listener listener = pending;
        pending = null;
        return listener;
    }
}
