package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.resource.UpdateActivity;
import app.resource.UpdateConfig;
import cn.uc.gamesdk.UCGameSdk;
import com.org.suspension.zk.model.JXGameBall;
import crypto.xxtea.WebBootstrap;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import start.Device;
import start.DeviceStart;
import start.GameSite;

/**
 * A device on Wi-Fi with the game site served by the server stand-in, and the app's addresses
 * pointed at it. Static state left by an earlier test in the same sandbox is reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected GameSite site;
    protected GameServer server;
    protected UpdateConfig config;
    protected Device device;

    @Before
    public void setUpDevice() throws Exception {
        // These statics outlive a test, so they are reset before any activity starts.
        SdkBridge.sdkInited = false;
        SdkBridge.loginPending = false;
        SdkBridge.loggedIn = false;
        SdkBridge.paying = false;
        SdkBridge.cachedConfig = null;
        SdkBridge.serverQq = null;
        SdkBridge.gid = null;
        SdkBridge.hasExitBox = false;
        SdkBridge.firstView = null;
        SdkBridge.mPermissionSize = 0;
        AppConfig.useSdk = true;
        AppConfig.requestPermission = true;
        UCGameSdk.setExitCancelled(true);
        UCGameSdk.setPayCompleted(false);

        // A fresh directory per test, so files written by one test are never served in the next.
        File dir = Files.createTempDirectory("site").toFile();
        site = new GameSite(dir, "1", "1");
        server = new GameServer(dir);
        // Needs the server's address, so it follows the server's creation and comes before the
        // device starts anything.
        config = DeviceStart.pointAt(server);
        device = new Device();
        device.network(2);
    }

    @After
    public void stopServer() {
        server.stop();
        // the floating ball's statics outlive the test (a new process would not have them), and
        // its hide timer must not find a game activity in a later test
        JXGameBall.dismiss();
    }

    protected void runUntil(BooleanSupplier done) throws Exception {
        // Caps every wait at 20 s and fails with "timed out" instead of hanging.
        assertTrue("timed out", device.runUntil(done, 20000));
    }

    /** Opens the launcher and runs until the game screen is up. */
    protected AppActivity startGame() throws Exception {
        device.launch(UpdateActivity.class);
        runUntil(() -> device.last(AppActivity.class) != null);
        return device.last(AppActivity.class);
    }

    /** The page asks for its script (so calls into the page run); gives the object it calls. */
    protected JsInterface loadPage() {
        request(server.url() + "/H5Res/web/index.js");
        return (JsInterface) shadowOf(WebBootstrap.getWebView()).getJavascriptInterface("JsInterface");
    }

    /** What the page's request for url gets from the web client, as the web view would ask. */
    protected WebResourceResponse request(String url) {
        // Calls the client on the test thread, as the web view would call it for a page resource.
        return WebBootstrap.getWebClient().shouldInterceptRequest(WebBootstrap.getWebView(), get(url));
    }

    /** The web view's request for url. */
    protected static WebResourceRequest get(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            // Marked as not the main frame.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The last script the app ran in the page. */
    protected String lastJs() {
        return shadowOf(WebBootstrap.getWebView()).getLastEvaluatedJavascript();
    }
}
