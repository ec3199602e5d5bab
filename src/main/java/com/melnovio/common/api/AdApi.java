/*
 * Singleton client for the product's HTTP API, built on RxHttp. Each endpoint builds a GET or form
 * POST, adds the shared identification params through common, and wraps the request with call.
 * call parses the reply into the given BaseResponse subclass and turns a non-zero code into an
 * ApiException. The returned Observables send nothing until subscribed, and failures reach the
 * subscriber's error consumer, typically an ErrorConsumer that ErrorDispatcher classifies.
 */
package com.melnovio.common.api;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * Client of the product's API on ApiHostChecker's host. Every request carries the common params, and
 * a reply whose code is not 0 is emitted as an ApiException.
 */
public class AdApi {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AdApi instance;
    /**
     * One shared Gson, used to send list and map arguments as JSON text.
     */
    private final Gson gson = new Gson();

    private AdApi() {
    }

    public static AdApi getInstance() {
        if (instance == null) {
            synchronized (AdApi.class) {
                if (instance == null) {
                    instance = new AdApi();
                }
            }
        }
        return instance;
    }

    /**
     * The server's own failure: its code and msg.
     */
    public static class ApiException extends IOException {
        public final int code;

        /**
         * Because this is an IOException, it would also match ErrorDispatcher's network branch;
         * that dispatcher checks for ApiException first.
         */
        public ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Adds the same six params to every request. user_id and device_id are read when the request
     * is built, not when it is subscribed.
     */
    private <R extends RxHttp<R>> R common(R request) {
        return request.add("product", ApiConfig.product)
                .add("lang", ApiConfig.lang)
                .add("app_id", FobApp.appId)
                .add("channel", FobApp.appChannel)
                .add("user_id", UserManager.getInstance().getUserId())
                .add("device_id", DeviceUtils.getAndroidId());
    }

    /**
     * For example, a reply with code 0 is emitted unchanged. A reply with code 1001 and msg "x"
     * makes the Observable fail with ApiException(1001, "x") and emit nothing.
     */
    private <T extends BaseResponse> Observable<T> call(RxHttp<?> request, Class<T> type) {
        return request.asClass(type).map(response -> {
            if (response.code != 0) {
                throw new ApiException(response.code, response.msg);
            }
            return response;
        });
    }

    public Observable<CountryRegionLines> getCountryRegionLines() {
        return call(common(RxHttp.get("/regions")), CountryRegionLines.class);
    }

    public Observable<AdsInfo> getAdsInfo(CacheMode cacheMode) {
        // cacheMode lets the caller choose between RxHttp's cached ad config and a fresh network
        // reply.
        return call(common(RxHttp.get("/ads")).setCacheMode(cacheMode), AdsInfo.class);
    }

    public Observable<BaseResponse> reportClickOver(String adId) {
        return call(common(RxHttp.postForm("/ad/click_over")).add("ad_id", adId), BaseResponse.class);
    }

    public Observable<ChargeReportInfo> chargeReport(String originalJson, String signature, boolean isMustReport) {
        return call(common(RxHttp.postForm("/charge/report"))
                .add("original_json", originalJson)
                .add("signature", signature)
                .add("must_report", isMustReport), ChargeReportInfo.class);
    }

    public Observable<OfficalPaymentInfo> getOfficialPayment() {
        return call(common(RxHttp.get("/payment/official")), OfficalPaymentInfo.class);
    }

    public Observable<GoodListInfo> getGoodList(String type) {
        return call(common(RxHttp.get("/goods")).add("type", type), GoodListInfo.class);
    }

    /**
     * Registers the device on first call, then logs it in.
     */
    public Observable<UserInfo> getUserInfo() {
        return call(common(RxHttp.postForm("/user/info")), UserInfo.class);
    }

    /**
     * A session for one of the given lines of the region; the udping results help the server pick.
     */
    public Observable<ConnectInfo> getConnectInfo(int regionId, List<Integer> lineIds, String vpnMode, Map<Integer, UdpingResult> udping) {
        // Form fields hold only text, so the line ids and udping map are sent as JSON strings; for
        // example, lineIds [3, 7] goes as "[3,7]".
        return call(common(RxHttp.postForm("/connect"))
                .add("region_id", regionId)
                .add("line_ids", gson.toJson(lineIds))
                .add("vpn_mode", vpnMode)
                .add("udping", gson.toJson(udping)), ConnectInfo.class);
    }

    public Observable<IpInfo> getIpInfo() {
        return call(common(RxHttp.get("/ip")), IpInfo.class);
    }

    public Observable<BaseResponse> report(String store, Map<String, String> params) {
        // store comes after the common params, then each caller entry in the map's iteration
        // order. An empty map sends only the common params and store.
        RxHttpFormParam request = common(RxHttp.postForm("/report")).add("store", store);
        for (Map.Entry<String, String> param : params.entrySet()) {
            request.add(param.getKey(), param.getValue());
        }
        return call(request, BaseResponse.class);
    }
}
