// Stand-in for the GTS module's org.shadowvpn.shadowvpn.service.ShadowVPNService (an external VPN
// service). It carries no traffic: started with the extras the app passes, it reports CONNECTING,
// opens a TCP connection to extra_vpn_server_ip:extra_vpn_port and reports CONNECTED when the server
// answers, ERROR when it does not (or the extras lack a server); stop() reports STOPPING then STOPPED.
// States are the app's Constants.State codes, which the app compares them with.
package org.shadowvpn.shadowvpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dralarex.shadowsocks.Constants;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ShadowVPNService extends Service {
    private final LocalBinder binder = new LocalBinder();
    private volatile StateListener listener;
    private volatile int state = Constants.State.STOPPED;

    public interface StateListener {
        void onProcessChanged(String process);

        void onStatusChanged(int status);
    }

    public class LocalBinder extends Binder {
        public ShadowVPNService getService() {
            return ShadowVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String server = intent == null ? null : intent.getStringExtra("extra_vpn_server_ip");
        int port = intent == null ? 0 : intent.getIntExtra("extra_vpn_port", 0);
        setState(Constants.State.CONNECTING);
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server, port), 3000);
                setState(Constants.State.CONNECTED);
            } catch (Exception e) {
                process("error: " + e);
                setState(Constants.State.ERROR);
            }
        }, "gts-connect").start();
        return START_NOT_STICKY;
    }

    public boolean isRunning() {
        return state == Constants.State.CONNECTING || state == Constants.State.CONNECTED;
    }

    public void stop() {
        setState(Constants.State.STOPPING);
        setState(Constants.State.STOPPED);
        stopSelf();
    }

    /**
     * The listener hears the present state at once, then every change.
     */
    public void setStateListener(StateListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onStatusChanged(state);
        }
    }

    private void setState(int state) {
        this.state = state;
        StateListener l = listener;
        if (l != null) {
            l.onStatusChanged(state);
        }
    }

    private void process(String process) {
        StateListener l = listener;
        if (l != null) {
            l.onProcessChanged(process);
        }
    }
}
