// Stand-in for RxHttp's generated rxhttp.wrapper.param.RxHttpFormParam: a POST whose params go into a
// url-encoded form body.
package rxhttp.wrapper.param;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class RxHttpFormParam extends RxHttp<RxHttpFormParam> {

    RxHttpFormParam(String url) {
        super(url);
    }

    @Override
    protected Request.Builder buildRequest() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(httpUrl()).post(body.build());
    }
}
