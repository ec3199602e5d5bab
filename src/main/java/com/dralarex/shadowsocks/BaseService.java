/*
 * Runs the VPN service's shared state machine and reports to client callbacks over the AIDL
 * binder. Subclasses supply the actual start and stop work through startRunner and stopRunner,
 * while the binder's start and stop calls first check the current state. Every state change,
 * process message and traffic or live-info update is posted to the main-thread handler, so the
 * state field is only assigned there and callbacks are called from there. Messages from the
 * operator arrive through changeProcess and are sorted by their prefix.
 */
package com.dralarex.shadowsocks;

import android.content.Context;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.operator.SsOperator;

public abstract class BaseService extends VpnService implements SsCallback {

    /**
     * Read directly by the binder's start and by vpnStop at call time, but only written later
     * inside a posted runnable, so a check made right after changeState can still see the old
     * value.
     */
    protected volatile int state = Constants.State.INIT;
    protected IShadowsocksCallback callback = null;
    /**
     * Counts the registrations the list accepted; the broadcasts skip beginBroadcast entirely
     * while it is zero.
     */
    private int callbacksCount = 0;
    private RemoteCallbackList<IShadowsocksCallback> callbacks = new RemoteCallbackList<>();

    public abstract Context getContext();

    public abstract String getTag();

    /**
     * Main-looper handler that serialises callback calls and state assignment onto one thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected void updateLiveInfo(VpnLiveInfo info) {

        // Sends the info to every callback in the list; a callback that throws is logged and
        // skipped, and the loop goes on to the next one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacksCount > 0) {
                    final int N = callbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastLiveInfo(info);
                        } catch (Exception e) {
                            LogUtils.e("updateLiveInfo => " + e);
                        }

                    }
                    // Must follow each beginBroadcast; otherwise the next beginBroadcast on the
                    // list throws.
                    callbacks.finishBroadcast();
                }
            }
        });
    }

    protected void updateTrafficRate(TrafficUploadInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacksCount > 0) {
                    final int N = callbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastTimeTraffic(info);
                        } catch (Exception e) {
                            LogUtils.e("updateTrafficRate => " + e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }


    @Override
    public void changeProcess(String msg) {
        // Null or empty messages are dropped. Messages that match none of the three prefixes are
        // only logged.
        if (TextUtils.isEmpty(msg)) return;
        LogUtils.i("changeProcess => " + msg);
        // An error message notifies the client first and then moves the state to ERROR.
        if (msg.startsWith(Constants.ERROR_HEAD)) {
            callChange(msg);
            changeState(Constants.State.ERROR);
        } else if (msg.startsWith(Constants.SSW_EXP_HEAD)) {
            callChange(msg);
        } else if (msg.startsWith(Constants.ERROR_RETRY)) {
            // A retry message kills the running process before the client is told.
            SsOperator.get().killProcess();
            callChange(msg);
        }
    }

    @Override
    public void changeState(int state) {
        changeState(state, null);
    }

    public abstract void startRunner(SsConfig config);

    public abstract void stopRunner(boolean stopService);

    public abstract void stopBackgroundService();

    /**
     * Only the single current callback is told, not the whole list; if no callback is registered,
     * the message is lost.
     */
    private void callChange(String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    try {
                        callback.onProcessChanged(msg);
                    } catch (RemoteException e) {
                        LogUtils.w("onProcessChanged Error => " + e);
                    }
                }
            }
        });
    }

    /**
     * Binder returned to clients; each call runs on a binder thread, not on the handler's thread.
     */
    IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {
        @Override
        public int getState() {
            return getSSState();
        }

        @Override
        public void registerCallback(final IShadowsocksCallback cb) throws RemoteException {
            // Replaces the current callback, which leaves the list. The count only rises when the
            // list accepts it, so a duplicate is not counted twice.
            if (callback != null && callbacks.unregister(callback)) {
                callbacksCount--;
            }
            callback = cb;
            if (callback != null && callbacks.register(callback)) {
                callbacksCount++;
            }
        }

        @Override
        public void unregisterCallback() throws RemoteException {
            if (callback != null && callbacks.unregister(callback)) {
                callbacksCount--;
            }
            callback = null;
        }

        @Override
        public String getModel() throws RemoteException {
            return SsOperator.get().getRoute();
        }

        @Override
        public int changeModel(String model) {
            return SsOperator.get().changeRoute(model);
        }

        @Override
        public void start(SsConfig config) {
            // A start while a connect or stop is in progress is refused and reported as ERROR,
            // without touching the runner.
            if (state == Constants.State.CONNECTING || state == Constants.State.STOPPING) {
                LogUtils.e("error:start failed.." + state);
                changeState(Constants.State.ERROR);
            } else {
                startRunner(config);
            }
        }

        @Override
        public void stop() {
            vpnStop();
        }

    };

    /**
     * A stop during CONNECTING or STOPPING is ignored; in every other state the runner is stopped
     * along with the service.
     */
    public void vpnStop() {
        if (state == Constants.State.CONNECTING || state == Constants.State.STOPPING) {
        } else {
            stopRunner(true);
        }
    }

    /**
     * Change the state of the service.
     *
     * @param s   New state
     * @param msg Exception message, if any
     */
    public void changeState(int s, final String msg) {
        LogUtils.w("changeState = " + s + " | msg = " + msg);
        // The comparison and assignment run on the main thread, so repeated posts with the same
        // value notify the callback only once. The callback is told before the field changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != s) {
                    if (callback != null) {
                        try {
                            callback.onStatusChanged(s);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    state = s;
                }
            }
        });
    }

    /**
     * A stored CONNECTED state is checked against the live process. For example, if state is
     * CONNECTED but isSsProcessAlive returns false, this returns DEAD while the field stays
     * CONNECTED. Every other state is returned as stored.
     */
    public int getSSState() {

        if (state == Constants.State.CONNECTED) {
            if (SsOperator.get().isSsProcessAlive()) {
                return Constants.State.CONNECTED;
            } else {
                return Constants.State.DEAD;


            }
        }
        return state;
    }
}
