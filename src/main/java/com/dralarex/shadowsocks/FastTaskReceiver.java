package com.dralarex.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordevio.core.log.LogUtils;

/**
 * Declared in the manifest in the process that hosts ShadowsocksVpnService, so a broadcast to it
 * starts that process before the first connect.
 */
public class FastTaskReceiver extends BroadcastReceiver {

    public static void startToolsProcess(Context context) {
        context.sendBroadcast(new Intent(context, FastTaskReceiver.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.i("tools process up, base = " + Constants.Path.BASE);
    }
}
