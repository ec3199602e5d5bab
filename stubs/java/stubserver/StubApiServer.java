// Replacement for the product's API server, for tests and local runs: serves stubs/server/api-data.json
// over HTTP on 127.0.0.1 (port 18080 by default, the app's product_url/test_url). Answers are computed
// from the data and the request: users are registered per device, sessions are picked from the lines the
// app asks for, relative links get the caller's host. Reports, ad clicks and charges are kept for tests.
// Run: java -cp <classes and gson> stubserver.StubApiServer [port] [data file]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubApiServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA = "stubs/server/api-data.json";

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new Gson();
    /** device_id → user (user_id, subscribed, is_vip, email_verified). */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** Every request as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Reports: their form fields, "store" included. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> charges = new CopyOnWriteArrayList<>();

    public StubApiServer() throws IOException {
        this(DEFAULT_PORT, DEFAULT_DATA);
    }

    public StubApiServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StubApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> reports(String store) {
        List<Map<String, String>> list = new CopyOnWriteArrayList<>();
        for (Map<String, String> report : reports) {
            if (store.equals(report.get("store"))) {
                list.add(report);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonObject reply;
        try {
            reply = answer(path, params, host, exchange);
        } catch (RuntimeException e) {
            reply = error(500, "bad request: " + e);
        }
        if (reply == null) {
            send(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
        } else {
            send(exchange, 200, gson.toJson(reply));
        }
    }

    private JsonObject answer(String path, Map<String, String> params, String host, HttpExchange exchange) {
        switch (path) {
            case "/ping":
            case "/check":
                return ok();
            case "/ip": {
                JsonObject reply = ok();
                reply.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                return reply;
            }
            case "/user/info":
                return userOf(params.get("device_id")).deepCopy();
            case "/regions": {
                JsonObject reply = ok();
                JsonArray countries = data.getAsJsonArray("countries").deepCopy();
                for (JsonElement country : countries) {
                    JsonObject c = country.getAsJsonObject();
                    c.addProperty("iconURL", host + c.get("iconURL").getAsString());
                    for (JsonElement region : c.getAsJsonArray("regions")) {
                        JsonObject r = region.getAsJsonObject();
                        r.addProperty("iconUrl", host + r.get("iconUrl").getAsString());
                    }
                }
                reply.add("countries", countries);
                return reply;
            }
            case "/connect":
                return connect(params);
            case "/ads": {
                JsonObject reply = ok();
                reply.add("ad_list", data.getAsJsonArray("ads"));
                return reply;
            }
            case "/goods": {
                JsonObject reply = ok();
                JsonArray goods = new JsonArray();
                for (JsonElement g : data.getAsJsonArray("goods")) {
                    if (g.getAsJsonObject().get("type").getAsString().equals(params.get("type"))) {
                        goods.add(g);
                    }
                }
                reply.add("goods", goods);
                return reply;
            }
            case "/payment/official": {
                JsonObject reply = ok();
                JsonObject links = new JsonObject();
                for (Map.Entry<String, JsonElement> link : data.getAsJsonObject("links").entrySet()) {
                    links.addProperty(link.getKey(), host + link.getValue().getAsString());
                }
                reply.add("links", links);
                return reply;
            }
            case "/ad/click_over":
                clicks.add(params.get("ad_id"));
                return ok();
            case "/charge/report":
                return charge(params);
            case "/report":
                if (params.get("store") == null || params.get("store").isEmpty()) {
                    return error(1002, "report without store");
                }
                reports.add(params);
                return ok();
            default:
                return null;
        }
    }

    private JsonObject userOf(String deviceId) {
        return users.computeIfAbsent(String.valueOf(deviceId), id -> {
            JsonObject user = ok();
            user.addProperty("user_id", data.get("firstUserId").getAsInt() + users.size());
            user.addProperty("subscribed", false);
            user.addProperty("is_vip", false);
            user.addProperty("email_verified", true);
            return user;
        });
    }

    /**
     * The first asked-for line that has a session fitting the mode (GTS needs gtsConf, SSW an SSW
     * ssConf, auto either) and that the user may use (free, or the user is VIP).
     */
    private JsonObject connect(Map<String, String> params) {
        String mode = params.get("vpn_mode");
        boolean vip = userOf(params.get("device_id")).get("is_vip").getAsBoolean();
        JsonObject sessions = data.getAsJsonObject("sessions");
        for (JsonElement id : JsonParser.parseString(params.get("line_ids")).getAsJsonArray()) {
            JsonObject line = findLine(id.getAsInt());
            JsonObject session = sessions.getAsJsonObject(id.getAsString());
            if (line == null || session == null || (!vip && !line.get("free").getAsBoolean())) {
                continue;
            }
            JsonObject ss = session.getAsJsonObject("ssConf");
            boolean fits = "GTS".equalsIgnoreCase(mode) ? session.has("gtsConf")
                    : "SSW".equalsIgnoreCase(mode) ? ss != null && "SSW".equalsIgnoreCase(ss.get("protocol").getAsString())
                    : true;
            if (!fits) {
                continue;
            }
            JsonObject reply = ok();
            reply.addProperty("lineID", id.getAsInt());
            reply.addProperty("lineName", line.get("name").getAsString());
            reply.addProperty("supportBt", session.get("supportBt").getAsBoolean());
            JsonObject config = new JsonObject();
            config.add("ssConf", ss);
            config.add("gtsConf", session.getAsJsonObject("gtsConf"));
            reply.add("config", config);
            return reply;
        }
        return error(1001, "no line available for " + params.get("line_ids") + " in mode " + mode);
    }

    private JsonObject findLine(int id) {
        for (JsonElement country : data.getAsJsonArray("countries")) {
            for (JsonElement region : country.getAsJsonObject().getAsJsonArray("regions")) {
                for (JsonElement line : region.getAsJsonObject().getAsJsonArray("lines")) {
                    if (line.getAsJsonObject().get("id").getAsInt() == id) {
                        return line.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A purchase with its order JSON and signature subscribes the reporting user.
     */
    private JsonObject charge(Map<String, String> params) {
        String order = params.get("original_json");
        if (order == null || order.isEmpty() || params.get("signature") == null || params.get("signature").isEmpty()) {
            return error(1003, "charge without purchase");
        }
        charges.add(params);
        JsonObject user = userOf(params.get("device_id"));
        user.addProperty("subscribed", true);
        user.addProperty("is_vip", true);
        JsonObject reply = ok();
        reply.addProperty("user_id", user.get("user_id").getAsInt());
        return reply;
    }

    private static JsonObject ok() {
        return error(0, "ok");
    }

    private static JsonObject error(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataFile = args.length > 1 ? args[1] : DEFAULT_DATA;
        new StubApiServer(port, dataFile).start();
        System.out.println("stub API server on http://127.0.0.1:" + port + "/");
    }
}
