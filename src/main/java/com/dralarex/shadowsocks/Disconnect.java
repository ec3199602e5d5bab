/*
 * Stops the running VPN from an intent with the close action: onCreate binds to the VPN service,
 * and the binder callback calls stop, unbinds and finishes the activity. Any other intent just
 * finishes it.
 */
package com.dralarex.shadowsocks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.tordevio.core.log.LogUtils;

/**
 * Opened by the notification's cancel action: stops the VPN through the service binder and
 * finishes.
 */
public class Disconnect extends Activity {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                IShadowsocksService.Stub.asInterface(binder).stop();
            } catch (RemoteException e) {
                LogUtils.e("Disconnect stop => " + e);
            }
            // Unbinding comes after stop, also when stop threw, so this activity's binding is
            // dropped before finish.
            unbindService(this);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.w("Disconnect service gone");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.Action.CLOSE.equals(getIntent().getAction())) {
            Intent intent = new Intent(this, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
            // BIND_AUTO_CREATE creates the service when needed, so onServiceConnected gets a
            // binder to call stop on.
            bindService(intent, connection, BIND_AUTO_CREATE);
        } else {
            finish();
        }
    }
}
