// Stand-in for the rxhttp.wrapper.param.RxHttp class that RxHttp's annotation processor generates for
// an app, over OkHttp. A relative URL gets the app's default domain, the API host
// (ApiHostChecker.getHost()). The cache modes map onto the OkHttp client's Cache: ONLY_CACHE forces the
// stored answer, NETWORK_SUCCESS_WRITE_CACHE fetches and stores, ONLY_NETWORK fetches without storing.
package rxhttp.wrapper.param;

import com.google.gson.Gson;
import com.melnovio.common.api.ApiHostChecker;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.exception.HttpStatusCodeException;

public abstract class RxHttp<R extends RxHttp<R>> {
    private static OkHttpClient okHttpClient = new OkHttpClient();
    private static final Gson GSON = new Gson();

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private CacheMode cacheMode = CacheMode.ONLY_NETWORK;

    protected RxHttp(String url) {
        this.url = url;
    }

    /**
     * The default client has no Cache, so in this stub no answer is stored and ONLY_CACHE always
     * fails until init supplies a client built with one.
     */
    public static void init(OkHttpClient client) {
        okHttpClient = client;
    }

    public static RxHttpNoBodyParam get(String url, Object... formatArgs) {
        return new RxHttpNoBodyParam(String.format(url, formatArgs));
    }

    public static RxHttpFormParam postForm(String url, Object... formatArgs) {
        return new RxHttpFormParam(String.format(url, formatArgs));
    }

    @SuppressWarnings("unchecked")
    public R add(String key, Object value) {
        params.put(key, String.valueOf(value));
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    protected HttpUrl httpUrl() {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? parsed : HttpUrl.get(ApiHostChecker.getHost()).resolve(url);
    }

    protected abstract Request.Builder buildRequest();

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> {
            Request.Builder builder = buildRequest();
            // A cache miss is no separate error here: OkHttp answers a forced-cache miss with an
            // unsuccessful 504, which surfaces as HttpStatusCodeException.
            if (cacheMode == CacheMode.ONLY_CACHE) {
                builder.cacheControl(CacheControl.FORCE_CACHE);
            } else if (cacheMode == CacheMode.NETWORK_SUCCESS_WRITE_CACHE) {
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            } else {
                builder.cacheControl(new CacheControl.Builder().noCache().noStore().build());
            }
            try (Response response = okHttpClient.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new HttpStatusCodeException(response.code(), response.message());
                }
                return GSON.fromJson(response.body().string(), type);
            }
        }).subscribeOn(Schedulers.io());
    }
}
