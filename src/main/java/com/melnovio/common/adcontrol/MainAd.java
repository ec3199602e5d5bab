/*
 * Main-screen placement of AdController with preloading on. It adds a flag recording whether any
 * show succeeded since the last show(Context, FrameLayout) or clear.
 */
package com.melnovio.common.adcontrol;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Native ad on the main screen.
 */
public class MainAd extends AdController {

    private boolean shown;

    @Override
    protected String getPlacement() {
        return "main";
    }

    @Override
    protected boolean supportsPreload() {
        return true;
    }

    @Override
    public void show(Context context, FrameLayout container) {
        shown = false;
        super.show(context, container);
    }

    /**
     * A failed show leaves the ad shown before in the container.
     */
    @Override
    public boolean show() {
        boolean isShow = super.show();
        // OR keeps the flag once set: a later failed show in the same round leaves it true.
        shown |= isShow;
        return isShow;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isAdLoaded() {
        return isReady();
    }

    public void clear() {
        shown = false;
        unbind();
    }
}
