/*
 * Drives login, logout and account switching from the page's JsInterface. Each test opens
 * AppActivity, with all requested permissions granted or none, and records every component the
 * device starts. call() runs a page action and waits for the next script the app evaluates in the
 * page, then returns its first argument parsed as JSON. AppConfig.useSdk is static, so it is set
 * back on after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.org.suspension.zk.model.JXGameBall;
import com.pridebex.agent.aidl.MyRemoteService;
import crypto.xxtea.GameWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import standin.GameServer;

/** Login, logout and switch account, from the page's JsInterface through the SDK chain. */
public class LoginTest extends GameTest {
    final List<Object> started = new ArrayList<>();
    AppActivity act;
    JsInterface page;

    @After
    public void sdkOn() {
        AppConfig.useSdk = true;
    }

    /** Opens the game; the page asks for its script (so calls into the page run). */
    void open(boolean grant) throws Exception {
        if (grant) {
            shadowOf(device.app).grantPermissions(device.app.getPackageManager().getPackageInfo(
                    device.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        // Every started component lands in started, so startedAny can tell whether the service or
        // the floating ball was started.
        device.onStart = started::add;
        act = device.launch(AppActivity.class);
        page = loadPage();
    }

    void openInited(boolean grant) throws Exception {
        open(grant);
        runUntil(() -> SdkBridge.sdkInited);
    }

    /** Runs the page's call, waits for the app's next call into the page, which must be fn; its argument. */
    String call(Runnable pageCall, String fn) throws Exception {
        String before = lastJs();
        pageCall.run();
        // Waits until the last evaluated script changes, which marks the app's reply.
        runUntil(() -> !Objects.equals(before, lastJs()));
        return arg(fn);
    }

    String arg(String fn) throws Exception {
        String js = lastJs();
        assertTrue(js, js.startsWith(fn + "("));
        // Wraps the argument text in brackets and parses it as a JSON array. For example,
        // onLogout("") gives the text "" and returns the empty string.
        return new JSONArray("[" + js.substring(fn.length() + 1, js.length() - 1) + "]").getString(0);
    }

    boolean startedAny(Class<?> cls) {
        return started.stream().anyMatch(cls::isInstance);
    }

    @Test
    public void loginAsksMissingPermissionsThenGoesOnDeniedToTheServerReply() throws Exception {
        openInited(false);
        page.login();
        PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // The login asks for 4 permissions under request code 10000 and goes no further until they
        // are answered.
        assertEquals(10000, asked.requestCode);
        assertEquals(4, asked.requestedPermissions.length);
        device.runUntil(() -> false, 200);
        assertFalse("login waits for the answer", startedAny(MyRemoteService.class));

        // -1 denies each permission; login still goes on to the server.
        JSONObject reply = new JSONObject(call(() -> act.onRequestPermissionsResult(10000,
                asked.requestedPermissions, new int[] {-1, -1, -1, -1}), "onLoginSuccess"));
        JSONObject data = reply.getJSONObject("data");
        assertTrue(reply.getBoolean("result"));
        // The server's reply carries an exparam of "ex-" followed by the account id.
        assertEquals("ex-" + data.getString("accountid"), data.getString("exparam"));
        assertTrue("floating ball opens", startedAny(JXGameBall.class));
    }

    @Test
    public void loginAskedBeforeInitRunsOnceInitArrives() throws Exception {
        boolean[] early = new boolean[1];
        device.app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) {
                if (a instanceof AppActivity) {
                    // Called as the activity starts, before init has finished, so the login has to
                    // wait for init.
                    early[0] = !SdkBridge.sdkInited;
                    SdkBridge.jsBridge.login();
                }
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        open(false);
        assertTrue("login asked before init", early[0]);
        // String.valueOf turns a null last script into "null", so the check does not throw before
        // any script has run.
        runUntil(() -> String.valueOf(lastJs()).startsWith("onLoginSuccess("));
    }

    @Test
    public void refusedAccountCheckOrFullLoginReachThePageAsLoginFail() throws Exception {
        openInited(true);
        server.refuseAccountCheck = true;
        // A refused account check reaches the page as onLoginFail, and no ball is opened.
        assertEquals("session not valid", call(page::login, "onLoginFail"));
        assertFalse(startedAny(JXGameBall.class));

        server.refuseAccountCheck = false;
        // a game server that never saw the account server's tokens
        GameServer game = new GameServer(site.dir);
        // A fresh server has not seen the account server's tokens, so the full login is rejected
        // there.
        AppConfig.h5Url = game.url();
        try {
            assertEquals("checkLogin error: invalid session", call(page::login, "onLoginFail"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void logoutSwitchAccountAndASecondLogin() throws Exception {
        openInited(true);
        call(page::login, "onLoginSuccess");
        // A login while already logged in is reported as onSwitchAccount; logout passes an empty
        // string.
        call(page::login, "onSwitchAccount");
        assertEquals("", call(page::logout, "onLogout"));
        call(page::login, "onLoginSuccess");

        List<String> seen = new ArrayList<>();
        // Puts in a web view that records scripts, so both calls made by switchAccount can be seen
        // in order.
        page.setWebView(act, new GameWebView(act) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                seen.add(script);
            }
        });
        page.switchAccount();
        assertEquals(Arrays.asList("onLogout(\"SwitchAccount\")", "onLogout(\"\")"), seen);
    }

    @Test
    public void loginWithTheSdkOffFails() throws Exception {
        // With the SDK off, login fails with a fixed message.
        AppConfig.useSdk = false;
        open(false);
        assertEquals("close sdk login in!", call(page::login, "onLoginFail"));
    }
}
