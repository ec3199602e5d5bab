package com.melnovio.common.adcontrol;

/**
 * Native ad on the connect-result screen. It loads on the first show (or refresh) and
 * AdLoadSuccessEvent tells the screen to show again.
 */
public class ResultAd extends AdController {

    @Override
    protected String getPlacement() {
        return "connect_result";
    }

    @Override
    protected boolean supportsPreload() {
        return false;
    }
}
