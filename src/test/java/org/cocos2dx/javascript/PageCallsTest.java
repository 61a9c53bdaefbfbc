/*
 * Drives the game page's bridge calls against the local server and the channel SDK. Each test
 * checks what the page hears back through lastJs and which requests reach the server. open starts
 * the game screen and can wait for SDK init and a gid. The test then calls JsInterface methods and
 * waits with pageGets or runUntil. sent counts requests by substring, so a call that never reaches
 * the server leaves the count unchanged.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import cn.tornevia.sdk.shell.even.SDKEventReceiver;
import cn.tornevia.sdk.shell.even.Subscribe;
import cn.uc.gamesdk.UCGameSdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pay, report, config, server QQ, exit and the getters, called from the page's JsInterface. */
public class PageCallsTest extends GameTest {
    /**
     * Set by the event-16 receiver in the exit test; JUnit gives each test a fresh instance, so it
     * starts false.
     */
    boolean exitCancelled;

    /** The game screen with the page's script loaded; ready: the SDK has inited and gid is known. */
    JsInterface open(boolean ready) throws Exception {
        startGame();
        JsInterface page = loadPage();
        // With ready false the test goes on at once.
        if (ready) runUntil(() -> SdkBridge.sdkInited && SdkBridge.gid != null);
        return page;
    }

    void pageGets(String js) throws Exception {
        // Waits with a bound of 20000 and then asserts, so a timeout fails showing the last script
        // the page got.
        device.runUntil(() -> js.equals(lastJs()), 20000);
        assertEquals(js, lastJs());
    }

    long sent(String part) {
        // A path asked for twice counts twice.
        return server.requests.stream().filter(r -> r.contains(part)).count();
    }

    static String order(String rechargeid) {
        // Keys are unquoted and strings single-quoted, as a script object literal; only the
        // recharge id varies.
        return "{roleid:'r1',serverid:'s1',platform:'CM',rechargeid:'" + rechargeid + "',args:'a'}";
    }

    @Test
    public void payOrdersAndTheSdkAnswersUnpaid() throws Exception {
        // The SDK closes the pay screen unpaid (pay way 0) unless setPayCompleted(true) was
        // called, so the page hears of a failure.
        open(true).pay(order("6"));
        pageGets("onPayFail(\"6 gold\")");
        // The query carries the order's fields with the gid in this order and ends in a v
        // parameter.
        assertEquals(1, sent("/fullpay/?gid=gid-CM&roleid=r1&serverid=s1&platform=CM&rechargeid=6&args=a&v="));
    }

    @Test
    public void payThatThePlayerCompletesIsConfirmed() throws Exception {
        UCGameSdk.setPayCompleted(true);
        open(true).pay(order("6"));
        pageGets("onPaySuccess(\"6 gold\")");
    }

    @Test
    public void onlyOnePayIsInFlight() throws Exception {
        JsInterface page = open(true);
        page.pay(order("6"));
        // Sent while the first order is unanswered, so it is dropped: it never reaches the server
        // and gets no answer.
        page.pay(order("7"));
        pageGets("onPayFail(\"6 gold\")");
        assertEquals(1, sent("/fullpay/"));
        // Once the first pay has answered, a new one goes through.
        page.pay(order("8"));
        pageGets("onPayFail(\"8 gold\")");
    }

    @Test
    public void payFailuresReachThePage() throws Exception {
        JsInterface page = open(true);
        page.pay(order("x"));
        // The server refuses this order and its message reaches the page; this is the one request
        // counted at the end.
        pageGets("onPayFail(\"requestOrder fail: unknown rechargeid x\")");
        SdkBridge.sdkInited = false; // as before the SDK's init answer
        page.pay(order("6"));
        pageGets("onPayFail(\"pay sdk is not init!\")");
        assertEquals(1, sent("/fullpay/"));
    }

    static String role(int datatype, int level, boolean roleData) {
        return "{datatype:'" + datatype + "',serverid:'s1',servername:'S1',roleid:'r1',rolename:'Ann',level:'" + level
                + "',vip:'1',partyname:'p'" + (roleData ? ",roledata:{exp:'1',job:'2',gold:'3',coin:'4',recharge:'5',"
                + "createtime:'1700000000'}}" : "}");
    }

    @Test
    public void reportsOfDatatypes2To4WithRoleDataReachTheSdk() throws Exception {
        AppConfig.requestPermission = false;
        JsInterface page = open(true);
        // The role report follows a login, as in the game.
        page.login();
        runUntil(() -> SdkBridge.loggedIn);
        for (int type = 2; type <= 4; type++) {
            page.report(role(type, 10 + type, true));
            // Read right after report with no wait, so the SDK call runs inside report.
            Map<String, Object> data = UCGameSdk.defaultSdk().getLastRoleData();
            // The level string arrives as a Long, e.g. 12 for datatype 2 (10 + 2).
            assertEquals(10L + type, data.get("roleLevel"));
            assertEquals("r1 Ann s1 S1 1700000000", data.get("roleId") + " " + data.get("roleName") + " "
                    + data.get("zoneId") + " " + data.get("zoneName") + " " + data.get("roleCTime"));
            assertEquals("onReport(\"\")", lastJs());
        }
        // Marks the page's last script so any later onReport would show.
        SdkBridge.jsBridge.callJs("mark", "");
        page.report(role(5, 20, true));
        page.report(role(2, 21, false));
        // 14 is the datatype 4 level, so neither datatype 5 nor a report without roledata reaches
        // the SDK or answers the page.
        assertEquals(14L, UCGameSdk.defaultSdk().getLastRoleData().get("roleLevel"));
        assertEquals("mark(\"\")", lastJs());
    }

    @Test
    public void configIsFetchedOnceThenCached() throws Exception {
        JsInterface page = open(true);
        page.fetchConfigWithCallback("cb");
        runUntil(() -> String.valueOf(lastJs()).startsWith("cb("));
        String js = lastJs();
        // Strips "cb(" and the closing parenthesis, reads the string argument through a JSON
        // array, then parses that string as an object.
        JSONObject data = new JSONObject(new JSONArray("[" + js.substring(3, js.length() - 1) + "]").getString(0))
                .getJSONObject("data");
        assertEquals(server.url() + " gid-CM", data.getString("server") + " " + data.getString("gid"));
        page.fetchConfigWithCallback("cb2");
        // Same argument under the new callback name, given at once from the cache.
        assertEquals("cb2" + js.substring(2), lastJs());
        assertEquals(1, sent("minigameparameter"));
    }

    @Test
    public void serverQqAndGettersAnswerThePage() throws Exception {
        JsInterface page = open(false);
        page.getServerQq("qq");
        pageGets("qq(\"\")");
        assertEquals(0, sent("getgameqq"));
        assertEquals("", page.getExtraParam());
        assertNull(page.getChannelId());
        assertEquals("", page.getClientId());
        assertFalse(page.showAgeTips());
    }

    @Test
    public void exitOpensTheSdkBoxElseTheLocalDialog() throws Exception {
        JsInterface page = open(true);
        SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = 16)
            void onExitCanceled(String msg) {
                exitCancelled = true;
            }
        };
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        try {
            device.last(AppActivity.class).onBackPressed();
            runUntil(() -> exitCancelled);
        } finally {
            // The SDK is one static instance, so the receiver would otherwise keep getting events
            // in later tests.
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        }
        // No local dialog: the SDK's exit box handled back.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SdkBridge.hasExitBox = false; // as before the SDK's launch answer
        page.exit();
        assertEquals("您确定退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withTheSdkOffBackShowsTheExitDialog() throws Exception {
        AppConfig.useSdk = false;
        open(false);
        device.last(AppActivity.class).onBackPressed();
        // The back dialog's message differs from the one page.exit shows.
        assertEquals("确定要退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
