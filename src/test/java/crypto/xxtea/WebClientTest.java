/*
 * Tests the web client that answers the game page's resource requests. Each test creates
 * AppActivity without starting it and takes the client from WebBootstrap. Requests go through
 * GameTest.request, and the tests count how often the server was asked. Other tests cover reload
 * on load errors, SSL error handling, and lifecycle calls forwarded to the web view and the page.
 * keyCache and jsSeen are static, so they carry over between tests unless reset.
 */
package crypto.xxtea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.FileUtils;
import com.org.suspension.zk.model.JXActivityUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.javascript.GameTest;
import org.cocos2dx.javascript.ShortServer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebClientTest extends GameTest {
    static final int[] KEY = CipherHelper.stringToIntKey("key");

    ActivityController<AppActivity> controller;
    WebClient client;

    @Before
    public void openGame() {
        // Static, so it is cleared for each test.
        WebClient.jsSeen = false;
        // Only created, so the lifecycle test can drive start, resume, pause and the rest itself.
        controller = Robolectric.buildActivity(AppActivity.class).create();
        client = WebBootstrap.getWebClient();
    }

    String url(String name) {
        return server.url() + "/H5Res/web/" + name;
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(FileUtils.readAllBytes(response.getData()), StandardCharsets.UTF_8);
    }

    long asked(String name) {
        // Counts exact path matches among the server's recorded requests; 0 means the file was
        // answered without the network.
        return server.requests.stream().filter(r -> r.equals("/H5Res/web/" + name)).count();
    }

    @Test
    public void assetsAreServedAndDecryptedWhenMarkedAndAKeyIsSet() throws Exception {
        assertEquals("var a", body(request(url("a.js"))));
        // Without a key, the marked file b.js is returned still encrypted, starting with the
        // marker.
        assertTrue(body(request(url("b.js"))).startsWith(XxteaCipher.marker));
        CipherHelper.keyCache = KEY;
        assertEquals("var a", body(request(url("a.js"))));
        assertEquals("var b", body(request(url("b.js"))));
        // Both files were served without asking the server.
        assertEquals(0, asked("a.js") + asked("b.js"));
    }

    @Test
    public void aDownloadIsServedCachedEncryptedAndServedFromTheCacheNextTime() throws Exception {
        CipherHelper.keyCache = KEY;
        // c.js exists only on the site, so the client must download it.
        File file = new File(site.dir, "H5Res/web/c.js");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "var c".getBytes());
        assertEquals("var c", body(request(url("c.js"))));
        File cache = new File(client.downloadDir + "/H5Res/web/c.js");
        // The copy is written to the download dir in the background, so the test waits until it
        // has content.
        runUntil(() -> cache.length() > 0);
        byte[] cached = Files.readAllBytes(cache.toPath());
        // The cached copy is stored encrypted, with the magic header.
        assertTrue(XxteaCipher.hasMagicHeader(cached));
        assertEquals("var c", new String(CipherHelper.decryptIfEnabled(cached, KEY)));
        assertEquals("var c", body(request(url("c.js"))));
        // The second request was served from the cache: the server saw c.js once.
        assertEquals(1, asked("c.js"));
    }

    @Test
    public void ignoredFormatsAndAddressesWithEqualsAreLeftToTheWebView() throws Exception {
        client.ignoredFormats = "js";
        client.ignoredFileNames = "a.js";
        // With js formats ignored, b.js is left to the web view (null), while a.js, listed in
        // ignoredFileNames, is still served.
        assertNull(request(url("b.js")));
        assertEquals("var a", body(request(url("a.js"))));
        client.ignoredFormats = "";
        // An address whose query holds '=' is left to the web view even with no formats ignored.
        assertNull(request(url("a.js?v=1")));
        assertEquals(0, asked("a.js") + asked("b.js"));
    }

    @Test
    public void aDownloadThatFailsEveryTryComesCutShortOrStallsGivesNothing() throws Exception {
        assertNull(request(url("none.js")));
        // A missing file is asked for 51 times before the client gives up, and no file is left in
        // the download dir.
        assertEquals(51, asked("none.js"));
        assertFalse(new File(client.downloadDir + "/H5Res/web/none.js").exists());

        try (ShortServer cut = new ShortServer("var d = 1".getBytes(), 9, 4, false)) {
            assertNull(request(cut.url("/H5Res/web/d.js")));
        }

        // With a 100 ms connect timeout the stalled server should not hang the request.
        client.connectTimeout = 100;
        try (ShortServer stalled = new ShortServer("var e = 1".getBytes(), 9, 4, true)) {
            // The request runs on another thread, so a hang fails the test through get's 20-second
            // limit instead of blocking it.
            FutureTask<WebResourceResponse> asked = new FutureTask<>(() -> request(stalled.url("/H5Res/web/e.js")));
            new Thread(asked).start();
            assertNull(asked.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aFailedPartReloadsNothingAndAFailedPageReloadsOnce() {
        List<String> loaded = new ArrayList<>();
        // Records reload attempts instead of loading anything.
        WebView view = new WebView(controller.get()) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // A failed sub-resource triggers no reload; a failed game page is reloaded exactly once.
        client.onReceivedError(view, get(url("logo.png")), error);
        assertEquals(Arrays.asList(), loaded);
        client.onReceivedError(view, get(client.gameUrl), error);
        assertEquals(Arrays.asList(client.gameUrl), loaded);
    }

    static class Handler extends SslErrorHandler {
        /**
         * volatile, so a flag set on another thread is seen by the polling condition.
         */
        volatile boolean proceeded, cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    Handler sslError() {
        Handler handler = new Handler();
        // Reports an untrusted-certificate error for the game address, with no certificate
        // attached.
        client.onReceivedSslError(WebBootstrap.getWebView(), handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, AppConfig.gameUrl));
        return handler;
    }

    @Test
    public void sslErrorWithACertificateProceedsAfterTheCheck() throws Exception {
        client.certAssetPath = "cert.der";
        Handler handler = sslError();
        runUntil(() -> handler.proceeded);
        // With a certificate asset the client first checks the site, which requests index.html,
        // then proceeds without showing a dialog.
        assertTrue(server.requests.contains("/H5Res/web/index.html"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sslErrorWithoutACertificateAsksAndSureGoesOnWithoutTheFailedPart() throws Exception {
        Handler handler = sslError();
        // Nothing is decided until the dialog's positive button is pressed; that cancels the load
        // and never proceeds.
        assertFalse(handler.cancelled);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> handler.cancelled);
        assertFalse(handler.proceeded);
    }

    @Test
    public void lifecycleReachesTheWebViewTheSdkAndThePage() throws Exception {
        GameWebView view = WebBootstrap.getWebView();
        controller.start().resume();
        // No script runs into the page before it has asked for a file.
        assertNull(lastJs());
        assertTrue(shadowOf(view).wasOnResumeCalled());
        request(url("a.js"));
        controller.pause();
        // After the page has requested a.js, each lifecycle step runs the matching page function
        // with an empty string argument.
        assertEquals("onPause(\"\")", lastJs());
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertEquals("onResume(\"\")", lastJs());
        controller.pause().stop();
        assertEquals("onStop(\"\")", lastJs());
        controller.restart();
        assertEquals("onStart(\"\")", lastJs());
        // The game activity is registered while it lives and cleared on destroy.
        assertSame(controller.get(), JXActivityUtils.getInstance().getGameActivity());
        controller.stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(JXActivityUtils.getInstance().getGameActivity());
    }
}
