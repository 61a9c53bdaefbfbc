/*
 * Two-way bridge between the game page and native code. Page calls arrive at the
 * @JavascriptInterface methods: most queue the matching SdkBridge call on the UI thread and return
 * at once, while the four getters answer directly on the calling thread. The on* methods run a
 * page function with a quoted string argument. setWebView must be called before any of this, since
 * every path uses the stored Activity or WebView.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The object the page sees under LaunchConfig.jsInterfaceName. Calls from the page arrive on a
 * web view thread and are handed to SdkBridge on the UI thread; the on* methods call back into the
 * page.
 */
public class JsInterface {

    Activity activity;
    WebView webView;

    public void setWebView(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Runs function(data) in the page, data passed as a JS string.
     */
    public void callJs(String function, String data) {
        // JSONObject.quote wraps data in double quotes and escapes quotes and backslashes, so a
        // payload such as a"b stays one string literal instead of breaking the script; the
        // function name goes in unescaped and must be a valid page expression.
        String script = function + "(" + JSONObject.quote(data) + ")";
        // evaluateJavascript must be called on the UI thread, and the null callback discards
        // whatever the page function returns.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    void runOnUi(Runnable action) {
        // Posting means each page call returns before SdkBridge runs, and calls made in a row run
        // in the order the page made them.
        activity.runOnUiThread(action);
    }

    // 原生 -> JS

    public void onStart(String info) {
        callJs("onStart", info);
    }

    public void onRestart(String info) {
        callJs("onRestart", info);
    }

    public void onPause(String info) {
        callJs("onPause", info);
    }

    public void onResume(String info) {
        callJs("onResume", info);
    }

    public void onStop(String info) {
        callJs("onStop", info);
    }

    public void onLoginSuccess(String info) {
        callJs("onLoginSuccess", info);
    }

    public void onLoginFail(String info) {
        callJs("onLoginFail", info);
    }

    public void onLogout(String info) {
        callJs("onLogout", info);
    }

    public void onSwitchAccount(String info) {
        callJs("onSwitchAccount", info);
    }

    public void onPaySuccess(String info) {
        callJs("onPaySuccess", info);
    }

    public void onPayFail(String info) {
        callJs("onPayFail", info);
    }

    public void onReport(String info) {
        callJs("onReport", info);
    }

    // JS -> 原生

    @JavascriptInterface
    public void login() {
        // Only @JavascriptInterface methods are visible to the page; the on* methods above lack
        // the annotation, so the page can't call them.
        runOnUi(SdkBridge::login);
    }

    @JavascriptInterface
    public void logout() {
        runOnUi(SdkBridge::logout);
    }

    @JavascriptInterface
    public void switchAccount() {
        runOnUi(SdkBridge::switchAccount);
    }

    @JavascriptInterface
    public void pay(String info) {
        runOnUi(() -> SdkBridge.pay(info));
    }

    @JavascriptInterface
    public void report(String info) {
        runOnUi(() -> SdkBridge.report(info));
    }

    @JavascriptInterface
    public void exit() {
        runOnUi(SdkBridge::exit);
    }

    @JavascriptInterface
    public void fetchConfigWithCallback(String callback) {
        // The page passes a callback name instead of getting a return value; this method returns
        // nothing and hands the name to SdkBridge unchanged.
        runOnUi(() -> SdkBridge.fetchConfigWithCallback(callback));
    }

    @JavascriptInterface
    public void getServerQq(String callback) {
        runOnUi(() -> SdkBridge.getServerQq(callback));
    }

    @JavascriptInterface
    public String getExtraParam() {
        // The getters skip runOnUi and call SdkBridge on the WebView thread, since the value has
        // to be returned to the page synchronously.
        return SdkBridge.getExtraParam();
    }

    @JavascriptInterface
    public String getChannelId() {
        return SdkBridge.getChannelId();
    }

    @JavascriptInterface
    public String getClientId() {
        return SdkBridge.getClientId();
    }

    @JavascriptInterface
    public boolean showAgeTips() {
        return SdkBridge.showAgeTips();
    }

    @JavascriptInterface
    public void showChildAgreement() {
        runOnUi(SdkBridge::showChildAgreement);
    }

    @JavascriptInterface
    public void checkChildAgreement() {
        runOnUi(SdkBridge::checkChildAgreement);
    }

    @JavascriptInterface
    public void closeChildAgreement() {
        runOnUi(SdkBridge::closeChildAgreement);
    }

    @JavascriptInterface
    public void openChildAgreement() {
        runOnUi(SdkBridge::openChildAgreement);
    }

    @JavascriptInterface
    public void showUserAgreement() {
        runOnUi(SdkBridge::showUserAgreement);
    }

    @JavascriptInterface
    public void showPrivacyAgreement() {
        runOnUi(SdkBridge::showPrivacyAgreement);
    }

    @JavascriptInterface
    public void openShareMenu() {
        runOnUi(SdkBridge::openShareMenu);
    }

    @JavascriptInterface
    public void onShareMenu() {
        runOnUi(SdkBridge::onShareMenu);
    }

    @JavascriptInterface
    public void createShortcut() {
        runOnUi(SdkBridge::createShortcutIfReady);
    }

    @JavascriptInterface
    public void onAttention() {
        runOnUi(SdkBridge::onAttention);
    }

    @JavascriptInterface
    public void showRealName() {
        runOnUi(SdkBridge::showRealName);
    }

    @JavascriptInterface
    public void playAdVideo() {
        runOnUi(SdkBridge::playAdVideo);
    }

    @JavascriptInterface
    public void logVisitorInfo(String info) {
        runOnUi(() -> SdkBridge.logVisitorInfo(info));
    }

    @JavascriptInterface
    public void continuePay() {
        runOnUi(SdkBridge::continuePay);
    }

    @JavascriptInterface
    public void cancelPay() {
        runOnUi(SdkBridge::cancelPay);
    }

    @JavascriptInterface
    public void onExtraEvent(String event, String data) {
        // Both strings are captured as given and handed to SdkBridge after the page call has
        // already returned.
        runOnUi(() -> SdkBridge.onExtraEvent(event, data));
    }
}
