/*
 * Binds the whole process to an underlying Wi-Fi or mobile network so its sockets stop going
 * through the VPN, and can undo that. bypassProcessNetwork binds now and registers a
 * ConnectivityManager callback that binds again as networks appear or the bound one is lost.
 * boundNetwork records the last network bound, so onLost can tell whether a loss matters.
 * clearBindNetwork unregisters the callback and returns the process to the default network. API 23
 * and later use bindProcessToNetwork, and older APIs use setProcessDefaultNetwork.
 */
package com.melnovio.common.line.available;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.thread.ThreadUtils;
import com.melnovio.common.app.IpInfo;

import org.jetbrains.annotations.Nullable;

import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.param.RxHttp;

/**
 * socket流量绕过连接的VPN,直接走WIFI/移动数据
 *
 */
public class NetworkBinder {

    private static volatile NetworkBinder instance;
    /**
     * Set by each bypassProcessNetwork call, and cleared by clearBindNetwork after it unregisters
     * the callback.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Last network passed to bindNetwork, which is null after an unbind. It is kept even when the
     * bind call returned false.
     */
    private Network boundNetwork;

    private NetworkBinder() {
    }

    public static NetworkBinder getInstance() {
        if (instance == null) {
            synchronized (NetworkBinder.class) {
                if (instance == null) {
                    instance = new NetworkBinder();
                }
            }
        }
        return instance;
    }

    /**
     * Binds the whole process to a Wi-Fi or mobile network so its sockets skip the VPN, and
     * rebinds whenever such a network becomes available or the bound one is lost. Each call
     * registers a new callback, until clearBindNetwork unregisters it.
     */
    public void bypassProcessNetwork() {
        final ConnectivityManager manager = (ConnectivityManager) FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            LogUtils.w("bypassProcessNetwork but connectivity == null");
            return;
        } else {
            LogUtils.i("bypassProcessNetwork");
        }
        Network[] networks = manager.getAllNetworks();

        // From API 23 only the active network is considered. It is bound when it is Wi-Fi or
        // mobile, and any other type leaves the binding unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = manager.getActiveNetwork();
            NetworkInfo networkInfo = bindIfActive(manager, activeNetwork);
            LogUtils.i("activeNetwork ===> " + networkInfo);
        } else {
            // Below API 23 every Wi-Fi or mobile network is bound in turn, so the last one in
            // getAllNetworks order stays bound.
            for (Network network : networks) {
                NetworkInfo networkInfo = bindIfActive(manager, network);
                LogUtils.i("network ===> " + networkInfo);
            }
        }

        // The request asks for the internet capability on Wi-Fi or cellular transport. Several
        // transport types in one request match a network that has any of them.
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build()
                , networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);

                        // A newly available Wi-Fi or mobile network replaces any current binding,
                        // so the most recent arrival wins.
                        bindIfActive(manager, network);

                        LogUtils.i("onAvailable","this_onAvailable ==> " + manager.getNetworkInfo(network));
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        LogUtils.i("this_onBlockedStatusChanged");
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        // Only logged here; a capability change never triggers a new bind.
                        boolean capability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        LogUtils.i("this_onCapabilitiesChanged : isInternet = " + capability);
                    }

                    @Override
                    public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        LogUtils.i("this_onLinkPropertiesChanged");
                    }

                    @Override
                    public void onLosing(@NonNull Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        LogUtils.i("this_onLosing");
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        LogUtils.i("this_onLost");
                        // The bound network is gone: bind to a Wi-Fi or mobile network still up,
                        // else to none.
                        if (network.equals(boundNetwork)) {
                            bindNetwork(manager, null);
                            for (Network other : manager.getAllNetworks()) {
                                // Skipping the lost network keeps it from being bound again.
                                if (!other.equals(network)) {
                                    bindIfActive(manager, other);
                                }
                            }
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        LogUtils.i("onUnavailable","this_onUnavailable");
                    }
                });

        // After binding, an IP lookup on the relative path /ip is handed to ThreadUtils through
        // RxHttp. The subscription takes no callback, so nothing here reads the result.
        ThreadUtils.execute(() -> {
            RxHttp.get("/ip").setCacheMode(CacheMode.ONLY_NETWORK)
                    .asClass(IpInfo.class)
                    .subscribe();
        });
    }

    @Nullable
    private NetworkInfo bindIfActive(ConnectivityManager manager, Network network) {
        // Returns the NetworkInfo, which is null for an unknown network, so callers can log it
        // whether or not a bind happened. Types other than Wi-Fi and mobile are left alone.
        NetworkInfo networkInfo = manager.getNetworkInfo(network);

        if(networkInfo != null
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)){
            bindNetwork(manager, network);

            LogUtils.i("bind to active network!!!");

        }
        return networkInfo;
    }

    /**
     * 清除绑定的网络
     */
    public void clearBindNetwork() {
        LogUtils.i("clear bind network");
        ConnectivityManager manager = (ConnectivityManager) FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            LogUtils.w("clearBindNetwork but connectivity == null");
            return;
        }
        // No callback is left to bind the process again once a network comes up.
        if (networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        boolean success = false;
        // Passing null to either call removes the process binding, so sockets use the system
        // default network again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = manager.bindProcessToNetwork(null);
        } else {
            success = ConnectivityManager.setProcessDefaultNetwork(null);
        }
        LogUtils.i("clear network success => " + success);
    }

    private void bindNetwork(ConnectivityManager manager, Network network) {
        boolean bindSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bindSuccess = manager.bindProcessToNetwork(network);
        } else {
            bindSuccess = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        // Recorded whatever bindSuccess is, so onLost compares against the last requested network.
        boundNetwork = network;
        LogUtils.i("bind network success => " + bindSuccess);
    }
}
