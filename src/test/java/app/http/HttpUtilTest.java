/*
 * Tests HttpUtil against the shared loopback server and a dead port: query building and encoding,
 * URL splitting, and what callbacks get when nothing answers. Callbacks add to a thread-safe list
 * that runUntil polls, since answers arrive off the test thread. The retry limit is a static
 * setting that some tests lower, so it is put back to 10 after each test.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.cocos2dx.javascript.GameTest;

public class HttpUtilTest extends GameTest {
    final List<Object> got = new CopyOnWriteArrayList<>();

    @After
    public void resetRetries() {
        HttpUtil.setMaxRetries(10);
    }

    /** A loopback address with nothing listening. */
    static String deadUrl() throws Exception {
        // Port 0 picks a free port; closing the socket on return leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        }
    }

    @Test
    public void paramsAreAddedEncodedAndReachTheServer() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("func", "getCmGid");
        params.put("plat", "a b&c");
        String url = HttpUtil.addParams(server.url() + "/login/", params);
        // Form encoding turns the space into + and & into %26, and the LinkedHashMap keeps func
        // before plat.
        assertEquals(server.url() + "/login/?func=getCmGid&plat=a+b%26c", url);
        // An assets address comes back unchanged, with no query added.
        assertEquals("assets:///a.json", HttpUtil.addParam("assets:///a.json", "k", "v"));

        HttpUtil.getJson(url, got::add);
        runUntil(() -> !got.isEmpty());
        assertEquals("gid-a b&c", ((JSONObject) got.get(0)).getJSONObject("data").getString("gid"));
    }

    @Test
    public void parseUrlSplitsTheParts() {
        Map<String, Map<String, String>> parts = HttpUtil.parseUrl("http://127.0.0.1:8080/res/web/a.zip?v=2&k=x");
        Map<String, String> info = parts.get("info");
        assertEquals("http", info.get("scheme"));
        assertEquals("127.0.0.1", info.get("host"));
        assertEquals("8080", info.get("port"));
        // directory drops the leading slash and the file name; path is scheme, host and port plus
        // that directory.
        assertEquals("res/web", info.get("directory"));
        assertEquals("http://127.0.0.1:8080/res/web", info.get("path"));
        assertEquals("a.zip", info.get("fullname"));
        assertEquals("a", info.get("filename"));
        assertEquals("zip", info.get("format"));
        assertEquals(Map.of("v", "2", "k", "x"), parts.get("param"));

        info = HttpUtil.parseUrl("https://game.example").get("info");
        assertEquals("https", info.get("scheme"));
        assertEquals("game.example", info.get("host"));
        // With no path after the host there is no file name.
        assertNull(info.get("fullname"));
    }

    @Test
    public void aDeadAddressIsRetriedThenAnsweredWithNull() throws Exception {
        // Two retries keep the dead-address case short; after them the callback gets null.
        HttpUtil.setMaxRetries(2);
        HttpUtil.get(deadUrl(), got::add);
        runUntil(() -> !got.isEmpty());
        assertNull(got.get(0));
    }

    @Test
    public void aJsonCallerGetsTheFailureTextWhenNothingAnswers() throws Exception {
        // With no retries the JSON caller gets a fixed failure object rather than null.
        HttpUtil.setMaxRetries(0);
        HttpUtil.getJson(deadUrl(), got::add);
        runUntil(() -> !got.isEmpty());
        assertEquals("{\"result\":false,\"msg\":\"to text error!\"}", got.get(0).toString());
    }
}
