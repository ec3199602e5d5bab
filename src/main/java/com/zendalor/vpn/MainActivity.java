/*
 * Drives the main VPN screen: connection events from EventBus update a status label and one
 * button, and a tap on that button connects, cancels or disconnects. The `state` field is what the
 * button handler and the connect-result ad check read, and it changes only in showState and
 * showError, so every status must pass through those two methods. Region rows are built once the
 * user fetch and the region load finish, and the search box re-filters them on each edit. Billing
 * and EventBus are set up in onCreate and released in onDestroy, and ads are gated by adsAllowed
 * at each use.
 */
package com.zendalor.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.Constants2;
import com.melnovio.common.adcontrol.AdEvents;
import com.melnovio.common.adcontrol.AdManager;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.g.ConnectEvents;
import com.melnovio.common.connect.g.VpnConnector2;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.pay.ChargeErrorToastConsumer;
import com.melnovio.common.pay.ErrorToastConsumer;
import com.melnovio.common.pay.PayManager;
import com.melnovio.common.pay.PayResult;
import com.melnovio.common.pay.SubscriptionGoodsManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.util.CommonUtils;
import com.melnovio.common.util.DialogHelper;
import com.melnovio.common.util.ShareHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.PrefsUtils;
import com.zendalor.vpn.adapter.RegionAdapter;
import com.zendalor.vpn.adapter.ThirdAppSelectAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Main screen: connection status and button, the region list, the ad containers, and one control
 * each for subscription, bypass apps, share and live chat.
 */
public class MainActivity extends BaseTikActivity {

    /**
     * Request code that onActivityResult matches to pick out the VPN permission dialog's result.
     */
    private static final int REQUEST_VPN = 1;
    /**
     * Text size passed to bindPriceViews for the price views.
     */
    private static final int PRICE_TEXT_SIZE = 18;

    private TextView statusView;
    private Button connectButton;
    private FrameLayout resultAdContainer;
    private EditText searchView;
    private final RegionAdapter regionAdapter = new RegionAdapter();
    /**
     * Free block (auto first) then paid block, each after a header row when free regions exist,
     * as RegionAdapter expects for the normal category.
     */
    private final List<RegionList.Region> rows = new ArrayList<>();
    /**
     * Count of free regions, not counting the auto row. When it is 0, buildRows adds no headers,
     * and the value goes to the adapter with the full list.
     */
    private int freeSize;
    /**
     * Last state shown on screen. It starts as STOPPED, and onConnectClick branches on it.
     */
    private int state = Constants.State.STOPPED;
    /**
     * Becomes true only when showBackHome reports a show. After that, back presses leave normally
     * for the rest of this Activity's life.
     */
    private boolean backAdShown = false;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.tv_status);
        connectButton = findViewById(R.id.btn_connect);
        resultAdContainer = findViewById(R.id.fl_result_ad);
        searchView = findViewById(R.id.et_search);
        // Pairs with the unregister call in onDestroy, so the @Subscribe handlers below receive
        // events only while this Activity exists.
        EventBus.getDefault().register(this);
        // Seeds the state from ConnectManager, so a screen opened while connected shows Disconnect
        // rather than Connect.
        showState(ConnectManager.getInstance().isConnected() ? Constants.State.CONNECTED : Constants.State.STOPPED);
        connectButton.setOnClickListener(v -> onConnectClick());

        ListView regionList = findViewById(R.id.lv_regions);
        regionList.setAdapter(regionAdapter);
        // Taps on header rows are ignored inside selectRegion.
        regionList.setOnItemClickListener((parent, view, position, id) -> selectRegion(position));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the list, and an emptied box brings back the full list
                // with headers.
                showRegions();
            }
        });
        // The user first: the saved region and VPN mode are kept per user, and paid regions need VIP.
        UserManager.getInstance().fetchUserInfo()
                .map(user -> user.user_id)
                .onErrorReturn(e -> {
                    LogUtils.w("fetch user error => " + e);
                    // A failed user fetch turns into id 0, so the region load still runs; flatMap
                    // does not use the id.
                    return 0;
                })
                .flatMap(userId -> RegionManager.getInstance().loadRegions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countries -> buildRows(), ErrorToastConsumer.INSTANCE);

        // Runs before the ad calls, so pending charge reports are replayed whether or not ads are
        // allowed.
        bindSubscription();
        findViewById(R.id.btn_bypass).setOnClickListener(v -> showBypassApps());
        findViewById(R.id.btn_share).setOnClickListener(v -> ShareHelper.shareText(this));
        findViewById(R.id.btn_live_chat).setOnClickListener(v -> CommonUtils.openLiveChat(this));

        if (adsAllowed()) {
            // The main ad shows when it has loaded (onAdLoaded).
            AdManager.getInstance().showMainAd(this, findViewById(R.id.fl_main_ad));
            // Builds and preloads the back-home sources with this Activity.
            AdManager.getInstance().showBackHomeAd(this);
        }
    }

    /**
     * Both AdManager checks must pass. The check runs again at every ad point instead of once, so
     * a change applies at the next point.
     */
    private boolean adsAllowed() {
        return AdManager.getInstance().shouldShowAd() && AdManager.getInstance().isAdAllowed();
    }

    /**
     * CONNECTED disconnects, and CONNECTING stops the attempt (the button then reads Cancel).
     * STOPPING ignores the tap. Any other state, including STOPPED after an error, asks for
     * permission and connects.
     */
    private void onConnectClick() {
        if (state == Constants.State.CONNECTED) {
            VpnConnector2.getInstance().disconnect();
        } else if (state == Constants.State.CONNECTING) {
            VpnConnector2.getInstance().stop();
        } else if (state != Constants.State.STOPPING) {
            // The user grants VPN permission first; null means it is already granted.
            Intent prepare = VpnService.prepare(this);
            // A non-null intent means the system dialog must run first; the connect then happens
            // in onActivityResult on RESULT_OK.
            if (prepare != null) {
                startActivityForResult(prepare, REQUEST_VPN);
            } else {
                connect();
            }
        }
    }

    /**
     * Shows CONNECTING before calling the connector, so a second tap takes the cancel branch even
     * before the service reports back.
     */
    private void connect() {
        showState(Constants.State.CONNECTING);
        VpnConnector2.getInstance().connect(this);
    }

    /**
     * Retests the lines when due, e.g. on a return from the background, which stops them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without loaded regions there is nothing to retest; the load started in onCreate may
        // still be pending.
        if (RegionManager.getInstance().hasRegions()) {
            RegionManager.getInstance().testAvailableIfDue();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied permission changes nothing, so the button still reads Connect.
        if (requestCode == REQUEST_VPN && resultCode == Activity.RESULT_OK) {
            connect();
        }
    }

    /**
     * Sets state first, then the texts. STOPPING changes only the label and keeps the previous
     * button text. Any status outside the listed cases goes to showError with the number as its
     * message, which also resets state to STOPPED.
     */
    private void showState(int status) {
        state = status;
        if (status == Constants.State.CONNECTING) {
            statusView.setText(R.string.start_status_connecting);
            connectButton.setText(R.string.start_cancel);
        } else if (status == Constants.State.CONNECTED) {
            statusView.setText(R.string.start_status_connected);
            connectButton.setText(R.string.start_disconnect);
        } else if (status == Constants.State.STOPPING) {
            statusView.setText(R.string.start_status_stopping);
        } else if (status == Constants.State.STOPPED || status == Constants.State.INIT) {
            statusView.setText(R.string.start_status_disconnected);
            connectButton.setText(R.string.start_connect);
        } else {
            showError(String.valueOf(status));
        }
    }

    /**
     * Forces STOPPED, so the next tap takes the permission-and-connect branch.
     */
    private void showError(String msg) {
        state = Constants.State.STOPPED;
        statusView.setText(getString(R.string.start_status_failed, msg));
        connectButton.setText(R.string.start_connect);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnProcess(ConnectEvents.VpnProcessEvent event) {
        // Raw status codes from the service all go through showState, so any code it does not know
        // shows as a failure.
        showState(event.status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(ConnectEvents.ConnectedEvent event) {
        showState(Constants.State.CONNECTED);
        // The result ad needs both the ad gate and the elapsed interval; otherwise the connected
        // state shows without an ad.
        if (adsAllowed() && AdManager.getInstance().isResultIntervalPassed()) {
            AdManager.getInstance().showResultAd(this, resultAdContainer);
            // Starts the load; the ad shows when it has loaded (onAdLoaded).
            AdManager.getInstance().showResultHome();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnected(ConnectEvents.DisconnectedEvent event) {
        showState(Constants.State.STOPPED);
        // Empties the result container, so a result ad from the previous connection is not left on
        // screen.
        resultAdContainer.removeAllViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectError(ConnectEvents.ConnectErrorEvent event) {
        showError(event.msg);
    }

    /**
     * A native ad that finishes loading after its screen was bound is shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoaded(AdEvents.AdLoadSuccessEvent event) {
        // Over the 20-a-day cap a show would only start another load, and that load another event.
        if (!AdManager.getInstance().canShowNativeAd(System.currentTimeMillis())) {
            return;
        }
        // The main ad is always shown again. The connect_result ad shows only while still
        // connected, so one that loads after a disconnect stays hidden.
        if ("main".equals(event.placement)) {
            AdManager.getInstance().showMain();
        } else if ("connect_result".equals(event.placement) && state == Constants.State.CONNECTED) {
            AdManager.getInstance().showResultHome();
        }
    }

    /**
     * Puts the auto row and the free regions in one block and the paid regions in another. A
     * header goes before each block only when at least one free region exists. For example, auto
     * plus 2 free and 3 paid makes the free list 3 long and freeSize 2. The rows are then: header,
     * auto, 2 free, header, 3 paid, for 8 in all.
     */
    private void buildRows() {
        List<RegionList.Region> free = new ArrayList<>();
        List<RegionList.Region> paid = new ArrayList<>();
        free.add(RegionManager.getInstance().getAutoRegion());
        for (RegionList.Region region : RegionManager.getInstance().getRegions()) {
            (region.isFree ? free : paid).add(region);
        }
        // The normal category: the auto row comes before the free regions that freeSize counts.
        // With no free region RegionAdapter shows no headers, so none are added.
        regionAdapter.setCategory(Constants2.ModeType.TYPE_NORMAL);
        freeSize = free.size() - 1;
        // rows is final, so it is cleared and refilled rather than replaced.
        rows.clear();
        if (freeSize > 0) {
            rows.add(new RegionList.Region(getString(R.string.start_free_regions)));
        }
        rows.addAll(free);
        if (freeSize > 0) {
            rows.add(new RegionList.Region(getString(R.string.start_vip_regions)));
        }
        rows.addAll(paid);
        showRegions();
    }

    /**
     * The full list with headers, or the regions matching the search text taken literally.
     */
    private void showRegions() {
        // Trimmed, so text of only spaces counts as empty and shows the full list.
        String keywords = searchView.getText().toString().trim();
        RegionList.Region selected = RegionManager.getInstance().getSelectedRegion();
        if (TextUtils.isEmpty(keywords)) {
            regionAdapter.setData(rows, selected, false, freeSize);
        } else {
            List<RegionList.Region> found = CommonUtils.filterRegions(keywords, RegionManager.getInstance().getRegions());
            // A null result becomes an empty list. Matches come from getRegions, so a search never
            // shows the auto row or headers.
            regionAdapter.setData(found != null ? found : new ArrayList<>(), selected, true, 0);
        }
    }

    private void selectRegion(int position) {
        // Header positions hold no region to select.
        if (regionAdapter.getItemViewType(position) == RegionAdapter.TYPE_HEADER) {
            return;
        }
        // The position indexes the adapter's current data, so during a search it picks from the
        // filtered list.
        RegionList.Region region = regionAdapter.getItem(position);
        LogUtils.i("select region => " + region.name);
        RegionManager.getInstance().setSelectedRegion(region);
        // Redraws so the selection mark moves; the search text stays as it was.
        showRegions();
    }

    /**
     * Prices from the API in the three views; a tap on the monthly or yearly price buys it. A paid
     * purchase is cached until its charge report succeeds; cached ones are reported again here.
     */
    @SuppressLint("CheckResult")
    private void bindSubscription() {
        PayManager.getInstance().initBilling(this, new PayManager.BillingErrorListener() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                super.onPurchaseSuccess(purchase);
                // The purchase is cached before the report, so if the report fails, the loop below
                // sends it again on the next bindSubscription.
                PayManager.getInstance().addPayResult(new PayResult(purchase.getOriginalJson(), purchase.getSignature()));
                reportCharge(purchase.getOriginalJson(), purchase.getSignature());
            }
        });
        // Iterates over a copy, because a successful report removes its cached result from the
        // list while the loop may still be running.
        for (PayResult result : new ArrayList<>(PayManager.getInstance().getPayResults())) {
            reportCharge(result.originalJson, result.signature);
        }
        TextView month = findViewById(R.id.tv_price_month);
        TextView year = findViewById(R.id.tv_price_year);
        TextView yearSale = findViewById(R.id.tv_price_year_sale);
        SubscriptionGoodsManager goods = SubscriptionGoodsManager.getInstance();
        // Prices load asynchronously. A failure is shown as a toast, and the views keep their
        // previous text.
        goods.bindPriceViews(this, month, year, yearSale, false, PRICE_TEXT_SIZE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> LogUtils.i("prices bound"), ErrorToastConsumer.INSTANCE);
        // Only the monthly and yearly views get a buy handler here.
        month.setOnClickListener(v -> PayManager.getInstance().buySubscription(this, goods.getMonthlyGoods()));
        year.setOnClickListener(v -> PayManager.getInstance().buySubscription(this, goods.getYearlyGoods()));
        // Restore runs on each tap of the button; its result is only logged, and errors are shown
        // as toasts.
        findViewById(R.id.btn_restore).setOnClickListener(v -> goods.restorePurchase(this, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> LogUtils.i("restore => user " + info.user_id), ErrorToastConsumer.INSTANCE));
    }

    /**
     * On success the report drops the cached result and refreshes the user.
     */
    @SuppressLint("CheckResult")
    private void reportCharge(String originalJson, String signature) {
        // Failures go to ChargeErrorToastConsumer, not the general consumer, and the cached result
        // stays for the next attempt.
        PayManager.getInstance().chargeAndReport(originalJson, signature, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> LogUtils.i("charge reported => user " + info.user_id), ChargeErrorToastConsumer.INSTANCE);
    }

    /**
     * Apps switched off in the picker bypass the VPN on the next connect.
     */
    private void showBypassApps() {
        // The saved value is comma-separated package names; null or empty means no app bypasses.
        String saved = AppAdController.getInstance().getDirectApps();
        Set<String> directs = new HashSet<>();
        if (!TextUtils.isEmpty(saved)) {
            // A value with no comma splits into one package name.
            directs.addAll(Arrays.asList(saved.split(",")));
        }
        // The adapter gets the same directs set, so its toggles change the set that onChanged
        // saves.
        ThirdAppSelectAdapter adapter = new ThirdAppSelectAdapter(
                DeviceInfoUtils.listInstalledApps2(getPackageName(), getPackageManager()), directs);
        // A toggle edits the set in place and then notifies the adapter.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Every change rewrites the whole list, joined with commas, under KEY_DIRECT_APPS.
                PrefsUtils.put(AppAdController.KEY_DIRECT_APPS, TextUtils.join(",", directs));
            }
        });
        // The list is built in code and shown as a custom dialog view.
        RecyclerView appList = new RecyclerView(this);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(adapter);
        DialogHelper.showCustomView(this, appList);
    }

    /**
     * The first back shows the back-home ad when one is ready; otherwise back leaves as usual.
     */
    @Override
    public void onBackPressed() {
        // If no ad is ready, backAdShown stays false, so the next back press tries again.
        if (!backAdShown && adsAllowed()) {
            backAdShown = AdManager.getInstance().showBackHome();
            if (backAdShown) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching views during teardown, and billing is
        // released with this Activity.
        EventBus.getDefault().unregister(this);
        PayManager.getInstance().release(this);
        super.onDestroy();
    }
}
