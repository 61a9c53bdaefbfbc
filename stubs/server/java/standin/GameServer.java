/*
 * Stand-in for the game server and the SDK account server, which can't be had here: one small HTTP
 * server on loopback. It answers the requests the app makes, each computed from the request:
 * /login/ (func getCmGid, minigameparameter, getgameqq, appversion), /fulllogin/ (accepts only a
 * token it issued), /fullpay/ (makes an order from the request), the SDK account check
 * (gameparam=othersdkloginvalid: issues a token for the session) and static files of a game site
 * folder (with Range requests). The version answer is the site's file "version.json".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GameServer {
    /** Every request path with its query, in order of arrival. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, the account check refuses every session. */
    public volatile boolean refuseAccountCheck;

    final HttpServer server;
    final File siteDir;
    final Map<String, String> accountsByToken = new ConcurrentHashMap<>();
    final AtomicInteger orderCount = new AtomicInteger();

    public GameServer(File siteDir) throws IOException {
        this.siteDir = siteDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of this server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The SDK account server address as the app stores it: ends with "?". */
    public String accountServerUrl() {
        return url() + "/sdk/account/?";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));
        Map<String, String> params = parse(query);
        try {
            if ("othersdkloginvalid".equals(params.get("gameparam"))) {
                sendJson(exchange, accountCheck(params));
            } else if (path.equals("/login/")) {
                sendJson(exchange, login(params));
            } else if (path.equals("/fulllogin/")) {
                sendJson(exchange, fullLogin(params));
            } else if (path.equals("/fullpay/")) {
                sendJson(exchange, fullPay(params));
            } else {
                sendFile(exchange, path);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0, -1);
        }
    }

    JSONObject accountCheck(Map<String, String> params) throws Exception {
        String session = params.get("sessionid");
        if (refuseAccountCheck || session == null || session.isEmpty()) {
            return new JSONObject().put("code", 1).put("msg", "session not valid");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String accountId = String.valueOf(Math.abs((long) session.hashCode()));
        accountsByToken.put(token, accountId);
        return new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("token", token).put("accountid", accountId));
    }

    JSONObject login(Map<String, String> params) throws Exception {
        String func = String.valueOf(params.get("func"));
        String gid = params.get("gid");
        switch (func) {
            case "getCmGid":
                return ok(new JSONObject().put("gid", "gid-" + params.get("plat")));
            case "minigameparameter":
                return ok(new JSONObject().put("gid", gid).put("server", url()));
            case "getgameqq":
                return new JSONObject().put("code", 1)
                        .put("data", new JSONObject().put("show", true).put("qq", "10" + Math.abs(String.valueOf(params.get("id")).hashCode() % 100000)));
            case "appversion":
                File ver = new File(siteDir, "version.json");
                return new JSONObject(new String(Files.readAllBytes(ver.toPath()), StandardCharsets.UTF_8));
            default:
                return refused("unknown func " + func);
        }
    }

    JSONObject fullLogin(Map<String, String> params) throws Exception {
        String accountId = accountsByToken.get(String.valueOf(params.get("sessionid")));
        if (accountId == null || !accountId.equals(params.get("accountid"))) {
            return refused("invalid session");
        }
        return ok(new JSONObject().put("exparam", "ex-" + accountId).put("accountid", accountId).put("gid", params.get("gid")));
    }

    JSONObject fullPay(Map<String, String> params) throws Exception {
        int price;
        try {
            price = Integer.parseInt(String.valueOf(params.get("rechargeid")));
        } catch (NumberFormatException e) {
            return refused("unknown rechargeid " + params.get("rechargeid"));
        }
        if (price <= 0 || params.get("roleid") == null || params.get("roleid").isEmpty()) {
            return refused("order refused");
        }
        String orderId = "order-" + params.get("serverid") + "-" + params.get("roleid") + "-" + orderCount.incrementAndGet();
        return ok(new JSONObject().put("orderId", orderId).put("url", url() + "/notify/")
                .put("price", String.valueOf(price)).put("productName", price + " gold")
                .put("param", String.valueOf(params.get("args"))));
    }

    void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(siteDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(siteDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            int start = Integer.parseInt(parts[0]);
            int end = parts[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(parts[1]), data.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, data, start, end);
        } else {
            send(exchange, 200, data, 0, -1);
        }
    }

    static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("result", true).put("data", data);
    }

    static JSONObject refused(String msg) throws Exception {
        return new JSONObject().put("result", false).put("msg", msg);
    }

    static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8), 0, -1);
    }

    /** Sends data[start..end] (end -1: to the last byte). */
    static void send(HttpExchange exchange, int code, byte[] data, int start, int end) throws IOException {
        byte[] body = Arrays.copyOfRange(data, start, end < 0 ? data.length : end + 1);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                map.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
            }
        }
        return map;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
