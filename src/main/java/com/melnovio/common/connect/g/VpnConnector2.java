/*
 * Drives one VPN connection attempt from the UI. It loads the region list if needed, picks line
 * ids for the current mode, asks AdApi for a session, then hands the session to ConnectManager and
 * binds and starts the connector that ConnectManager chose. Each step is recorded on the shared
 * connect report. The singleton registers with EventBus when it is built and reacts on the main
 * thread to connected and error events. stop and disconnect tear the connector down on the
 * caller's thread, and failures of each entry point go to that entry point's own callback object.
 */
package com.melnovio.common.connect.g;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.api.error.ErrorConsumer;
import com.melnovio.common.api.error.ErrorWrapper;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.g.ConnectEvents.ConnectErrorEvent;
import com.melnovio.common.connect.g.ConnectEvents.ConnectedEvent;
import com.melnovio.common.connect.g.ConnectEvents.DisconnectedEvent;
import com.melnovio.common.connect.g.ConnectorContract.Connector;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.available.LineTester;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.report.ConnectBuilder;
import com.melnovio.common.report.TikReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Runs a connection: regions and lines, a session from the API for the best lines of the region,
 * then the connector ConnectManager picks for it. Errors of each entry point go to its callback.
 */
public class VpnConnector2 {
    private static volatile VpnConnector2 instance;
    private BaseTikActivity currentActivity;
    /**
     * Set by each start. onConnected uses it to look up the session's line, and a region retry
     * reuses the activity stored beside it.
     */
    private RegionList.Region region;
    /**
     * The subscription of the last start. stop disposes it, so a region load or API call still
     * pending no longer reaches the connector step.
     */
    private Disposable connecting;
    /**
     * The connector of the last session; ConnectManager.reset forgets it without unbinding.
     */
    private Connector lastConnector;

    private VpnConnector2() {
        // Because registration happens here, the @Subscribe methods only receive events once
        // getInstance has been called.
        EventBus.getDefault().register(this);
    }

    public static VpnConnector2 getInstance() {
        if (instance == null) {
            synchronized (VpnConnector2.class) {
                if (instance == null) {
                    instance = new VpnConnector2();
                }
            }
        }
        return instance;
    }

    public BaseTikActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Connects to the selected region.
     */
    public void connect(BaseTikActivity activity) {
        start(activity, RegionManager.getInstance().getSelectedRegion(), new ConnectCallback(this));
    }

    /**
     * Connects to the given region; if that fails, once more with the auto region.
     */
    public void connect(BaseTikActivity activity, RegionList.Region region) {
        start(activity, region, new RegionConnectCallback(this, region));
    }

    private void start(BaseTikActivity activity, RegionList.Region region, ErrorConsumer onError) {
        this.currentActivity = activity;
        this.region = region;
        // The mode is read once per attempt and used for the report, the line ids and the session
        // request.
        String mode = RegionManager.getInstance().getVpnMode();
        ConnectBuilder report = TikReport.getInstance().getConnectReport().start()
                .setConnectMode(mode).setRegion(region.name).setStrategy(region.isAuto());
        // Region loading is skipped when regions are already held, and the flatMap runs for each
        // item the chosen source emits.
        Observable<?> regions = RegionManager.getInstance().hasRegions()
                ? Observable.just(true) : RegionManager.getInstance().loadRegions();
        connecting = regions.flatMap(loaded -> {
                    report.getLines();
                    List<Integer> ids = region.getAvailableIds(mode);
                    // With no available ids for the mode, the single best connect line is used
                    // instead. For example, if the best line has id 7, the request carries [7].
                    // With no line at all, the exception ends the stream and goes to onError, and
                    // no request is sent.
                    if (ids.isEmpty()) {
                        LineInfo best = region.getBestConnectLine(mode);
                        if (best == null) {
                            throw new IllegalStateException("no usable line in " + region.name);
                        }
                        ids = Collections.singletonList(best.id);
                    }
                    return AdApi.getInstance().getConnectInfo(region.regionId, ids, mode, region.getUdpingResult());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    report.getSession();
                    // A crash while connecting makes this line bad for a while (loadRecommendLine).
                    LineTester.getInstance().saveRecommendLine(info.lineID);
                    // The old connector is unbound before setConnectInfo replaces it, so its
                    // service does not stay bound once ConnectManager holds the new one.
                    if (lastConnector != null) {
                        lastConnector.unbindService();
                    }
                    ConnectManager.getInstance().setConnectInfo(info);
                    Connector connector = ConnectManager.getInstance().getConnector();
                    // RxJava routes a throw inside the subscribe consumer to onError, so a session
                    // with no config for the mode is reported like any other failure.
                    if (connector == null) {
                        throw new IllegalStateException("no config for mode " + mode);
                    }
                    // Remembered before binding, so the next attempt can unbind it even after
                    // ConnectManager.reset.
                    lastConnector = connector;
                    report.setupProfile();
                    connector.bindService();
                    connector.connect();
                }, onError);
    }

    /**
     * Cancels an attempt in flight and stops whatever runs.
     */
    public void stop() {
        // fromCallable without a scheduler runs on the calling thread, so the dispose, the report
        // and the teardown all happen before stop returns.
        Observable.fromCallable(() -> {
            if (connecting != null) {
                connecting.dispose();
            }
            // Only an attempt that never reached the connected state is reported as cancelled.
            if (!ConnectManager.getInstance().isConnected()) {
                TikReport.getInstance().getConnectReport().connectCancel().build().send();
            }
            return stopConnector();
        }).subscribe(stopped -> LogUtils.i("stop => " + stopped), new StopCallback(this));
    }

    public void disconnect() {
        Observable.fromCallable(this::stopConnector)
                .subscribe(stopped -> LogUtils.i("disconnect => " + stopped), new DisconnectCallback(this));
    }

    /**
     * Disconnects and unbinds the connector that ConnectManager holds, then clears lastConnector
     * and the session. The returned flag is the connector's own disconnect result. With no
     * connector it throws, so callers receive it as an error.
     */
    private boolean stopConnector() {
        Connector connector = ConnectManager.getInstance().getConnector();
        if (connector == null) {
            throw new IllegalStateException("no connection to stop");
        }
        boolean stopped = connector.disconnect();
        connector.unbindService();
        lastConnector = null;
        ConnectManager.getInstance().reset();
        return stopped;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(ConnectedEvent event) {
        ConnectBuilder report = TikReport.getInstance().getConnectReport();
        // The service can report CONNECTED more than once for one attempt; it is reported once.
        if (report.isConnectOn()) {
            return;
        }
        ConnectInfo info = ConnectManager.getInstance().getConnectInfo();
        // The line is looked up in the region of the last start, and null is passed when there is
        // no session or no region.
        report.connectOn().setConnectLineInfo(info == null || region == null ? null : region.getLineById(info.lineID));
        // The connect report is sent only after the post-connect network check answers, carrying
        // its code, msg, ttfb and len.
        LineTester.getInstance().checkNetwork((code, msg, ttfb, len) ->
                report.setAfterConnect(code, msg, ttfb, len).build().send());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent event) {
        LogUtils.w("connect error => " + event.msg);
        TikReport.getInstance().getConnectReport().connectError().error(event.msg).build().send();
        // The connector is not unbound here, so lastConnector still lets the next start unbind it.
        ConnectManager.getInstance().reset();
    }

    void onConnectError(ErrorWrapper error) {
        // Posting the error makes onConnectErrorEvent handle it on the main thread through
        // EventBus.
        EventBus.getDefault().post(new ConnectErrorEvent(error.getMessage()));
    }

    void onRegionConnectError(RegionList.Region region, ErrorWrapper error) {
        // The auto region has nothing left to fall back to, so its failure ends the attempt.
        if (region.isAuto()) {
            onConnectError(error);
            return;
        }
        LogUtils.w("connect " + region.name + " failed, retry with auto => " + error);
        // The retry replaces region and connecting, keeps the activity of the failed attempt, and
        // uses the same callback type as connect(activity).
        start(currentActivity, RegionManager.getInstance().getAutoRegion(), new ConnectCallback(this));
        // Recorded after start, so the message lands on the report that start has just restarted.
        TikReport.getInstance().getConnectReport().retry(error.getMessage());
    }

    void onStopError(ErrorWrapper error) {
        handleDisconnectError(this, error);
    }

    /**
     * A failed stop or disconnect still forgets the session and posts DisconnectedEvent.
     */
    static void handleDisconnectError(VpnConnector2 target, ErrorWrapper error) {
        LogUtils.w("disconnect error => " + error);
        ConnectManager.getInstance().reset();
        EventBus.getDefault().post(new DisconnectedEvent());
    }
}
