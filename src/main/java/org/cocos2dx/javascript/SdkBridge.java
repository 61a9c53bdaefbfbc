/*
 * Static glue between the activity, a login and payment SDK, the web game started through
 * WebBootstrap, and the game's HTTP backend. appInit takes the Application and sets up helpers.
 * init then sets the activity, creates the JS bridge, requests the gid, starts the web view and
 * finally the SDK, whose callbacks set sdkInited and start any pending login. Login, pay and
 * report calls from JS go through the SDK and are checked against the backend over HTTP with gid
 * in the URL. Results return to JS through jsBridge via notifyLoginResult, notifyPayResult and
 * notifyLogout. All state lives in static fields shared by these paths, and lifecycle events are
 * passed on to the bridge, WebBootstrap and the SDK.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ResourceHelper;
import app.http.HttpUtil;
import permission.PermissionUtil;
import crypto.xxtea.LaunchConfig;
import crypto.xxtea.WebBootstrap;

import com.pridebex.agent.aidl.LingliuSdk;
import com.pridebex.agent.aidl.SdkCallBack;
import com.pridebex.agent.othersdk.ExitCallBack;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class SdkBridge {

    static String logTag = "SdkInterface";

    /**
     * Passed to sdk.init in the launch callback. appKey is also passed to login, pay and callBack.
     */
    static String productCode = "YOUR_PRODUCT_CODE";
    static String appId = "YOUR_APP_ID";
    static String appKey = "YOUR_APP_KEY";
    static String sdkKey = "YOUR_SDK_KEY";

    @SuppressLint("StaticFieldLeak")
    static LingliuSdk sdk;

    @SuppressLint("StaticFieldLeak")
    static AppActivity activity;

    // 由 SDK 启动回调告知是否带退出盒子
    static boolean hasExitBox = false;

    /**
     * Launch cover view that showFirstView adds over the content and closeFirstView removes when
     * the web bootstrap finishes. It is null when no cover is shown.
     */
    @SuppressLint("StaticFieldLeak")
    static View firstView;

    /**
     * Filled later by the requestGid callback. checkLogin, requestOrder, requestServerQq and
     * fetchConfigAsync read it when they build their URLs, so a call made before that response
     * arrives uses the null value.
     */
    static String gid;
    static String channelId;
    /**
     * Cached by requestServerQq once the server marks the number as shown. After that, getServerQq
     * answers from it without another request.
     */
    static String serverQq;
    /**
     * Set from data.exparam in a successful checkLogin response and sent as the platform parameter
     * of requestServerQq.
     */
    static String exParam;
    static String extraParam;
    static String clientId;

    /**
     * True only after initback reports "0". It gates share, shortcut, report, attention, pay and
     * the start of login.
     */
    static boolean sdkInited;
    /**
     * Set by login and cleared by startSdkLogin. A login asked for before init finishes, or while
     * permissions are being requested, therefore starts later from initback or
     * onRequestPermissionsResult.
     */
    static boolean loginPending;
    /**
     * Set by notifyLoginResult and cleared by notifyLogout. A successful login is reported to JS
     * as a switch of account only when this is already true.
     */
    static boolean loggedIn;
    static boolean paying;

    /**
     * Holds the parsed order response. Once result is true it is replaced by the inner data object
     * that sdkPay reads.
     */
    static JSONObject payJson;
    static JSONObject reportJson;
    /**
     * Raw text of the first config response. Once it is set, fetchConfigWithCallback answers from
     * it and makes no request.
     */
    static String cachedConfig;

    static String userId;
    static String token;

    /**
     * 权限申请请求码
     */
    static int mRequestPermissionCode = 10000;
    /**
     * Count of permissions still being requested, as returned by requestMissingPermissions. While
     * it is above zero, login waits until onRequestPermissionsResult resets it to 0.
     */
    static int mPermissionSize;

    /**
     * HTTP超时
     */
    static long httpTimeout = 60L;

    @SuppressLint("StaticFieldLeak")
    static Application application;
    static JsInterface jsBridge;

    /**
     * Sets the logger switch, the resource and file helpers and the WebBootstrap context before
     * the activity runs init. With the SDK disabled it stops before initExtra.
     */
    static void appInit(Application app) {

        // 初始化日志
        Logger.enabled = AppConfig.debug;
        log("WtApplication appInit");

        // 初始化 Application
        application = app;
        ResourceHelper.init(application);
        FileUtils.init(application);
        WebBootstrap.onCreate(application.getApplicationContext());

        if (!AppConfig.useSdk) return;

        initExtra();
    }

    /**
     * Order matters: activity must be set before the three steps use it, and jsBridge must exist
     * before initPlatform places it in the launch config. initSdk runs last and does nothing when
     * the SDK is off.
     */
    static void init(AppActivity act, Bundle arg) {

        log("init: ");

        // 初始化 Activity
        activity = act;

        // 初始化 SDK 原生桥接对象
        jsBridge = new JsInterface();

        requestGid();
        initPlatform();
        initSdk(arg);
    }

    /**
     * Always returns false, so no age notice is asked for.
     */
    static boolean showAgeTips() {

        log("ageTips");

        return false; // 是否显示年龄提示栏
    }

    /**
     * Like the other agreement methods below, this only logs and takes no action.
     */
    static void showChildAgreement() {
        log("childAagreement");
    }

    static void checkChildAgreement() {
        log("childAagreement");
    }

    static void closeChildAgreement() {
        log("childAagreement");
    }

    static void showUserAgreement() {
        log("userAagreement");
    }

    static void showPrivacyAgreement() {
        log("privacyAgreement");
    }

    static void openChildAgreement() {
        log("childAagreement");
    }

    static void openShareMenu() {

        log("shareMenu");

        // Ignored, without any answer to JS, until the SDK is enabled and initialized.
        if (!AppConfig.useSdk || !sdkInited) return;

        shareMenu();
    }

    static void createShortcutIfReady() {

        log("shortcut");

        if (!AppConfig.useSdk || !sdkInited) return;

        createShortcut();
    }

    static void switchAccount() {

        log("switchAccount");

        // Without a live SDK login, switching falls back to a local logout: JS gets onLogout with
        // an empty message and loggedIn becomes false.
        if (!AppConfig.useSdk || !sdkInited || !loggedIn) {
            logoutLocal();
            return;
        }

        doSwitchAccount();
    }

    static void logout() {

        log("logout");

        // Same local fallback as switchAccount, so JS hears a logout even when the SDK cannot
        // perform one.
        if (!AppConfig.useSdk || !sdkInited || !loggedIn) {
            logoutLocal();
            return;
        }

        sdkLogout();
    }

    static void login() {

        log("login");

        if (!AppConfig.useSdk) {
            // With the SDK disabled, login fails straight away through loginResult instead of
            // waiting.
            loginResult(false, "close sdk login in!");
            return;
        }

        // The request is remembered until the SDK login starts: initback starts it once init
        // succeeds, onRequestPermissionsResult once the permission dialog is answered.
        loginPending = true;

        if (!sdkInited) return;

        loginAfterPermission();
    }

    /**
     * JS is told of the logout, which also sets loggedIn to false, before the SDK logout starts. A
     * later successful login is then reported as onLoginSuccess rather than onSwitchAccount.
     */
    static void doSwitchAccount() {
        notifyLogout("SwitchAccount");
        sdkLogout();
    }

    static void sdkLogout() {
        sdk.outLogout(activity);
    }


    static void startSdkLogin(AppActivity act) {
        // 调用登录, 其中type值固定为“login”，key是业务方申请的key
        loginPending = false;
        sdk.login(act, "login", appKey);
    }

    static void loginAfterPermission() {

        // When permissions are missing, the system request is shown and login waits here.
        // onRequestPermissionsResult starts the login once the request is answered.
        if (AppConfig.requestPermission) {
            mPermissionSize = PermissionUtil.requestMissingPermissions(activity, mRequestPermissionCode);
            if (mPermissionSize > 0) {
                return;
            }
        }

        startSdkLogin(activity);
    }

    static void logoutLocal() {

        notifyLogout("");
    }

    static void pay(String info) {

        log("pay: info = " + info);

        // 防止多次支付
        if (AppConfig.useSdk) {

            if (sdkInited) {
                // Only one order may be in flight. paying is cleared only in notifyPayResult, which
                // every failure path and the SDK payback reach, so a lost callback blocks every
                // later pay call.
                if (!paying) {
                    paying = true;
                    requestOrder(info);
                } else {
                    log("paying...");
                }

            } else {
                // payResult reports the failure to JS and resets paying, which was never set on
                // this path.
                payResult(false, "pay sdk is not init!");
            }
        } else {
            payResult(false, "pay sdk is close!");
        }
    }

    static void report(String info) {

        // The message string is built only when logging is on.
        if (Logger.enabled) log("report: info = " + info);

        if (!AppConfig.useSdk || !sdkInited) return;

        reportByDataType(info);
    }

    /**
     * datatype 2 reports with sceneValue "1", 3 with "0" and 4 with "2". For example, datatype "3"
     * calls sdkReport(reportJson, "0"). Other values are parsed but not reported. A missing or
     * non-integer datatype ends in the catch and is only logged.
     */
    static void reportByDataType(String info) {
        try {
            // 上报
            reportJson = new JSONObject(info);
            int dataType = Integer.parseInt(reportJson.getString("datatype"));
            log("report: datatype = " + dataType);
            switch (dataType) {
                case 2:
                    sdkReport(reportJson, "1");
                    break;

                case 3:
                    sdkReport(reportJson, "0");
                    break;

                case 4:
                    sdkReport(reportJson, "2");
                    break;
            }
        } catch (Exception e) {
            logException("report error: ", e);
        }
    }

    static void continuePay() {
        log("continuePay");
    }

    static void cancelPay() {
        log("cancelPay");
    }

    /**
     * Uses the back-button path, so an exit request from JS shows the same confirmation as
     * pressing back.
     */
    static void exit() {

        log("exit");

        onBackPressed();
    }

    static void onActivityResult(
            AppActivity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult requestCode  = " + requestCode);
        log("onActivityResult resultCode  = " + resultCode);
        if (data != null && Logger.enabled) {
            log("onActivityResult resultData  = " + data.toString());
        }

        // The logging above runs in every case, but the SDK receives activity results only when it
        // is enabled.
        if (!AppConfig.useSdk) return;

        sdk.outActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * confirmQuit returns true on both of its branches, so with the SDK on, the SDK exit box or
     * confirmQuit's own dialog is shown and showExitDialog is not reached from here.
     */
    static void onBackPressed() {
        log("onBackPressed");
        if (!AppConfig.useSdk) {
            showExitDialog();
            return;
        }
        if (!confirmQuit()) showExitDialog();
    }

    static void onConfigurationChanged(AppActivity a, Configuration config) {
        if (config != null && Logger.enabled) {
            log("onConfigurationChanged " + config.toString());
        }
    }

    static boolean confirmQuit() {
        // The SDK's exit box asks for confirmation. The activity is finished and the process ended
        // only when its callback reports true.
        if (hasExitBox) {
            //支持退出盒子
            sdk.outQuitCallBack(activity, new ExitCallBack() {
                @Override
                public void callback(boolean b) {
                    if (b) {
                        activity.finish();
                        // Ending the process after finish means none of the static state in this
                        // class carries into a later activity.
                        System.exit(0);
                    }
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("您确定退出游戏吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The SDK is told of the quit before the activity finishes and the process
                    // exits.
                    sdk.outQuit(activity);
                    activity.finish();
                    System.exit(0);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Not cancelable, so only one of the two buttons can close the dialog.
            builder.setCancelable(false);
            builder.create().show();
        }
        return true;
    }

    /**
     * Each lifecycle hook notifies JS first, then WebBootstrap, then the SDK when it is enabled.
     * jsBridge is null-checked because it exists only after init.
     */
    static void onStart(AppActivity a) {

        log("onStart");
        if (jsBridge != null) jsBridge.onStart("");

        WebBootstrap.onStart();
        // Immersive mode is reapplied on start, restart and resume.
        AppUtil.setImmersiveMode(a);

        if (!AppConfig.useSdk) return;

        sdk.outOnStart(a);

    }

    static void onRestart(AppActivity a) {

        log("onRestart");
        if (jsBridge != null) jsBridge.onRestart("");

        WebBootstrap.onRestart();

        AppUtil.setImmersiveMode(a);

        if (!AppConfig.useSdk) return;

        sdk.outRestart(a);
    }

    static void onPause(AppActivity a) {
        log("onPause");

        if (jsBridge != null) jsBridge.onPause("");
        WebBootstrap.onPause();
        if (!AppConfig.useSdk) return;
        sdk.outOnPause(a);
    }

    static void onResume(AppActivity a) {

        log("onResume");

        if (jsBridge != null) jsBridge.onResume("");
        WebBootstrap.onResume();

        AppUtil.setImmersiveMode(a);

        if (!AppConfig.useSdk) return;

        sdk.outOnResume(a);
    }

    static void onStop(AppActivity a) {
        log("onStop");

        if (jsBridge != null) jsBridge.onStop("");
        WebBootstrap.onStop();

        if (!AppConfig.useSdk) return;
        sdk.outOnStop(a);
    }

    static void onSaveInstanceState(AppActivity a, Bundle outState) {

        if (outState != null && Logger.enabled) log("onSaveInstanceState outState  = " + outState.toString());
    }

    static void onRestoreInstanceState(AppActivity a, Bundle savedInstanceState) {

        if (savedInstanceState != null && Logger.enabled) log("onRestoreInstanceState savedInstanceState  = " + savedInstanceState.toString());
    }

    /**
     * Unlike the other hooks, JS is not notified here.
     */
    static void onDestroy(AppActivity a) {

        log("onDestroy");
        WebBootstrap.onDestroy();
        if (!AppConfig.useSdk) return;

        sdk.outDestroy(a);
    }

    /**
     * Always returns true, so exit is never blocked.
     */
    static boolean isExitAllowed(AppActivity a) {
        //是否允许执行退出操作

        return true;
    }

    static void onNewIntent(AppActivity a, Intent intent) {

        if (intent != null && Logger.enabled) log("onNewIntent intent = " + intent.toString());

        if (!AppConfig.useSdk) return;

        sdk.outNewIntent(a, intent);
    }

    static void onRequestPermissionsResult(
            AppActivity a, int requestCode, String[] permissions, int[] grantResults) {

        log("onRequestPermissionsResult requestCode  = " + requestCode);
        if (permissions != null && Logger.enabled) {
            log("onRequestPermissionsResult permissions  = " + Arrays.toString(permissions));
        }

        if (grantResults != null && Logger.enabled) {
            log("onRequestPermissionsResult grantResults = " + Arrays.toString(grantResults));
        }

        // Only the answer to the request made by loginAfterPermission, with permissions
        // outstanding, goes further.
        if (!AppConfig.requestPermission
                || mRequestPermissionCode != requestCode
                || mPermissionSize <= 0) {
            return;
        }

        log("onRequestPermissionsResult mPermissionSize  = " + mPermissionSize);
        // Reset whatever the user chose, so login goes ahead whether or not the permissions were
        // granted.
        mPermissionSize = 0;
        log("onRequestPermissionsResult mPermissionSize  = " + mPermissionSize);

        if (!AppConfig.useSdk) return;

        // mPermissionSize is 0 at this point, so only SDK init and a pending login are checked. If
        // init has not finished, initback starts the login instead.
        if (sdkInited && loginPending && mPermissionSize <= 0) {
            startSdkLogin(a);
        }
    }

    static void onWindowFocusChanged(AppActivity a, boolean hasFocus) {
        log("onWindowFocusChanged: hasFocus = " + hasFocus);
    }

    static void onAttention() {
        log("attention");

        if (!AppConfig.useSdk || !sdkInited) return;

        sdkAttention();
    }

    static void onShareMenu() {
        log("shareMenu");

        if (!AppConfig.useSdk || !sdkInited) return;

        sdkShareMenu();
    }

    static void fetchConfig() {

        fetchConfigWithCallback(null);
    }

    /**
     * With a cache and no callback, nothing happens. Without a cache, a request is made even when
     * callback is null, which fills the cache for later calls.
     */
    static void fetchConfigWithCallback(String callback) {

        if (cachedConfig != null) {
            if (callback != null && jsBridge != null) {
                jsBridge.callJs(callback, cachedConfig);
            }
        } else fetchConfigAsync(callback);
    }

    static void fetchServerQq() {

        getServerQq(null);
    }

    /**
     * The local serverQq shadows the field, hence the qualified SdkBridge.serverQq below. JS gets
     * an empty string when the SDK is off and the cached value when one is known. Otherwise
     * requestServerQq answers from its response.
     */
    static void getServerQq(String callback) {
        String serverQq = "";

        if (!AppConfig.useSdk) {
        } else if (SdkBridge.serverQq != null) {
            serverQq = SdkBridge.serverQq;
        } else {
            requestServerQq(callback);
            return;
        }

        callbackJs(callback, serverQq);
    }

    static void onExtraEvent(String event, String data) {
    }

    static String getExtraParam() {
        // Null is turned into an empty string before it reaches JS. getChannelId, by contrast, can
        // return null.
        return extraParam != null ? extraParam : "";
    }

    static String getChannelId() {
        return channelId;
    }

    static String getClientId() {
        return clientId != null ? clientId : "";
    }

    // 快捷方式
    static void createShortcut() {
    }

    /**
     * Runs as the bootstrap finishListener. Clearing the field after removing the view from its
     * parent makes later calls do nothing.
     */
    static void closeFirstView() {
        if (firstView != null) {
            log("closeFirstView");
            ((ViewGroup) firstView.getParent()).removeView(firstView);
            firstView = null;
        }
    }

    static void exitApp() {
        log("end");
        activity.finish();
        System.exit(0);
    }

    /**
     * Nothing is shown before init sets the activity. The negative button has no listener, so it
     * only closes the dialog.
     */
    static void showExitDialog() {

        if (activity != null) {

            new AlertDialog.Builder(activity)
                    .setMessage(ResourceHelper.StringResources.exitTipsString)
                    .setPositiveButton(ResourceHelper.StringResources.sureString, (dialog, which) -> exitApp())
                    .setNegativeButton(ResourceHelper.StringResources.cancelString, null)
                    .show();
        }
    }

    /**
     * Inflated once: firstView stays set until closeFirstView, so later calls do nothing. It uses
     * the ResourceHelper in app.resource, initialized here with the activity, not the imported
     * app.util one. The progress panel starts hidden and its label gets the update text.
     */
    static void showFirstView() {
        log("showFirstView");

        if (!AppConfig.firstViewEnabled) return;

        if (firstView == null) {
            app.resource.ResourceHelper.init(activity);
            log("showFirstView");
            firstView = LayoutInflater
                    .from(activity).inflate(app.resource.ResourceHelper.LayoutRes.activity, null);
            // The launch view covers the whole content area.
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(firstView, layout);

            LinearLayout progressLayout = firstView.findViewById(app.resource.ResourceHelper.IdRes.progressView);
            if (progressLayout != null) {
                progressLayout.setVisibility(View.INVISIBLE);
            }

            TextView progressTitle = firstView.findViewById(app.resource.ResourceHelper.IdRes.progressTips);
            if (progressTitle != null) {
                progressTitle.setText(app.resource.ResourceHelper.StringRes.updateProgressTips);
            }

        }
    }

    static void requestGid() {

        String url = AppConfig.h5Url + "/login/";
        url = HttpUtil.addParam(url, "module", "index");//Module
        url = HttpUtil.addParam(url, "func", "getCmGid");//Func
        url = HttpUtil.addParam(url, "plat", "CM");//Plat
        // v is the current time in milliseconds, so each request URL is different.
        url = HttpUtil.addParam(url, "v", String.valueOf(new Date().getTime()));

        log("requestGid: url = " + url);

        // Fired from init without waiting. A false result shows the server msg as a toast, and a
        // response without data.gid shows a fixed toast and leaves gid null.
        HttpUtil.getJsonWithTimeout(
                url,
                httpTimeout,
                json -> {

                    log("requestGid: res = " + json);

                    try {
                        if (json.getBoolean("result")) {
                            SdkBridge.gid = json.getJSONObject("data").getString("gid");
                            log("getGid = " + SdkBridge.gid);
                        } else {
                            AppUtil.showToast(activity, json.getString("msg"));
                        }
                    } catch (Exception e) {
                        AppUtil.showToast(activity, "get gid fail!");
                        logError("get gid fail: ", e);
                    }
                });
    }

    static void logVisitorInfo(String info) {
        log("visitorLoginInfo info : " + info);
    }

    static void showRealName() {
        log("realName");
    }

    static void playAdVideo() {
        log("playAdVideo");
    }

    static void initExtra() {
    }

    /**
     * Two stages: the outInitLaunch callback calls sdk.init with the credentials only when code is
     * 0, and the later initback with "0" sets sdkInited. hasExitBox comes from the launch callback
     * and decides how confirmQuit behaves.
     */
    static void initSdk(Bundle arg) {
        if (!AppConfig.useSdk) return;
        log("initSdk");

        sdk = LingliuSdk.getInstance(activity);
        sdk.setDebug(AppConfig.debugSdk);
        // 初始化SDK
        sdk.outInitLaunch(activity, false, (code, hasBox) -> {
            if (code == 0) {
                sdk.init(appId, productCode, appKey, sdkKey);
                hasExitBox = hasBox;
                Log.e("TAG", "hasExitBox=isHasExitBox  " + hasBox);
            } else {
                sdkInited = false;
            }
        });

        // 初始化回调监听
        sdk.callBack(new SdkCallBack() {
            @Override
            public void initback(String backstr) {
                if (backstr.equals("0")) {
                    log("初始化成功");
                    sdkInited = true;

                    // A login requested before init starts now, unless a permission request is
                    // still open.
                    if (loginPending && mPermissionSize <= 0) {
                        startSdkLogin(activity);
                    }
                } else {
                    sdkInited = false;
                }
            }

            @Override
            public void loginback(String token, String uid, String code, String resultMsg) {
                // "0" sends the token and uid to the backend through checkLogin, "2" is treated as
                // a logout, and any other code fails the login with the SDK's message.
                if (code.equals("0")) {
                    checkLogin(token, uid);
                } else if (code.equals("2")) {
                    logoutLocal();
                } else {
                    log("login fail: " + resultMsg);
                    loginResult(false, resultMsg);
                }
            }

            @Override
            public void payback(String resultMsg, String code, String order, String pType, String sprice, String protype) {
                // payback routes success as well as failure through payResult, which also clears
                // the paying flag.
                payResult(code.equals("0"), resultMsg);
            }

            @Override
            public void queryback(String backcode, String orderid, String pType, String productid) {

            }


        }, appKey);

        sdk.outOnCreate(activity);

    }

    /**
     * Runs after jsBridge is created: the bridge goes into the launch config and is then given the
     * web view that WebBootstrap.start created. showFirstView runs after start, and the
     * finishListener set here removes the cover.
     */
    static void initPlatform() {
        // 设置为全屏
        AppUtil.setImmersiveMode(activity);

        // 设置保持屏幕点亮
        AppUtil.keepScreenOn(activity);

        LaunchConfig config = new LaunchConfig();

        // 初始化入口 Web 引导
        config.h5PageName = AppConfig.h5Mode;
        config.activity = activity;
        config.debugEnabled = AppConfig.debug;
        config.netDebugMode = false;
        config.jsInterface = jsBridge;
        config.webInspect = AppConfig.webInspect;
        config.localDirMarker = "POKE";
        config.gameDirMarker = "H5Res";
        config.scriptDirMarker = "H5COM";
        config.mDebugUrl = "https://game.example/login/?module=Index&func=game&plat="
                + "CM";
        config.mUseHttp = AppConfig.useHttp;
        config.gameUrl = AppConfig.gameUrl;


        // The launch cover is cleared when the web bootstrap reports that it has finished.
        config.finishListener = () -> closeFirstView();

        WebBootstrap.start(config);

        // 设置原生桥接对象的 Web 视图对象
        jsBridge.setWebView(activity, WebBootstrap.getWebView());

        showFirstView();

        AppUtil.showTouchEffect(activity);

        HttpUtil.setActivity(activity);
    }

    static void requestOrder(String info) {
        log("requestOrder info = " + info);

        try {
            // The order request is stored in reportJson, the same field reportByDataType writes, and
            // its current value is passed to sdkPay. A report that arrives while an order is
            // pending replaces it.
            reportJson = new JSONObject(info);

            String url = AppConfig.h5Url + "/fullpay/";
            // A missing roleid, serverid, platform, rechargeid or args throws here and lands in
            // the outer catch, which fails the pay and resets paying.
            url = HttpUtil.addParam(url, "gid", gid);//Gid
            url = HttpUtil.addParam(url, "roleid", reportJson.getString("roleid"));//Roleid
            url = HttpUtil.addParam(url, "serverid", reportJson.getString("serverid"));//Serverid
            url = HttpUtil.addParam(url, "platform", reportJson.getString("platform"));//Platform
            url = HttpUtil.addParam(url, "rechargeid", reportJson.getString("rechargeid"));//Rechargeid
            url = HttpUtil.addParam(url, "args", reportJson.getString("args"));//Args
            url = HttpUtil.addParam(url, "v", String.valueOf(new Date().getTime()));
            log("requestOrder: url = " + url);

            HttpUtil.getTextWithTimeout(
                    url,
                    httpTimeout,
                    text -> {

                        log("requestOrder: res = " + text);

                        try {
                            payJson = new JSONObject(text);
                            if (payJson.getBoolean("result")) {
                                // From here payJson holds only the data object, which sdkPay reads
                                // for orderId, url, price, productName and the optional param.
                                payJson = payJson.getJSONObject("data");

                                log("requestOrder: mPayJson = " + payJson.toString());

                                // The SDK pay call is posted to the UI thread from the HTTP
                                // callback.
                                activity.runOnUiThread(() -> {
                                    // 支付接口调用
                                    sdkPay(payJson, reportJson);
                                });
                            } else {
                                // A false result fails the pay with the server msg prefixed, and
                                // paying is reset.
                                payResult(false, "requestOrder fail: " + payJson.getString("msg"));
                            }
                        } catch (Exception e) {
                            notifyPayResult(false, "requestOrder error: ", e);
                        }
                    });
        } catch (Exception e) {
            notifyPayResult(false, "requestOrder error: ", e);
        }
    }

    static void sdkPay(JSONObject payJson, JSONObject reportJson) {
        try {
            // param is optional and becomes an empty description when absent. The other four
            // fields are required, and a missing one fails the pay through the catch below.
            String productDesc = "";
            try {
                productDesc = payJson.getString("param");
            } catch (Exception ignored) {
            }

            sdk.pay(
                    activity,
                    payJson.getString("orderId"),
                    payJson.getString("url"),
                    payJson.getString("price"),
                    payJson.getString("productName"),
                    productDesc,
                    appKey
            );
        } catch (Exception e) {
            notifyPayResult(false, "sdkPay error: ", e);
        }
    }

    /**
     * Maps the game's field names to the SDK's: for example roledata.exp becomes experience,
     * roledata.gold becomes ingot, rolename becomes playerName, and serverType becomes sceneValue.
     * campId and roleSex are fixed values.
     */
    static void sdkReport(JSONObject reportJson, String serverType) {
        try {
            JSONObject roleData = new JSONObject();

            try {
                JSONObject rd = reportJson.getJSONObject("roledata");

                roleData.put("experience", rd.getString("exp"));
                roleData.put("careerId", rd.getString("job"));
                roleData.put("ingot", rd.getString("gold"));
                roleData.put("coin", rd.getString("coin"));
                roleData.put("payment", rd.getString("recharge"));
                roleData.put("roleCTime", rd.getString("createtime"));
            } catch (Exception e) {
                logError("sdkReport get roledata error: ", e);
                // A missing roledata field logs and returns without reporting, and no failure
                // reaches JS. A missing top-level field instead ends in the outer catch.
                return;
            }

            roleData.put("sceneValue", serverType);
            roleData.put("serverId", reportJson.getString("serverid"));
            roleData.put("serverName", reportJson.getString("servername"));
            roleData.put("playerId", reportJson.getString("roleid"));
            roleData.put("playerName", reportJson.getString("rolename"));
            roleData.put("playerLevel", reportJson.getString("level"));
            roleData.put("vipLevel", reportJson.getString("vip"));
            roleData.put("factionName", reportJson.getString("partyname"));
            roleData.put("campId", "");
            roleData.put("roleSex", "0");

            String data = roleData.toString();

            log("调用SDK上报 1 strUserInfo = " + data);

            sdk.outInGame(data);
            log("调用SDK上报 2 ");

            // JS is told of the report only after outInGame returns without throwing.
            if (jsBridge != null) jsBridge.onReport("");

        } catch (Exception e) {
            logException("sdkReport: error: ", e);
        }
    }

    /**
     * Without a channelId, JS is answered at once with an empty string. Otherwise the number is
     * cached and returned only when code is 1 and data.show is true. A hidden number, another code
     * or an error all answer with an empty string.
     */
    static void requestServerQq(String callback) {

        String channelId = getChannelId();
        log("requestServerQQ: cid = " + channelId);

        if (channelId != null) {
            String url = AppConfig.h5Url + "/login/";
            url = HttpUtil.addParam(url, "module", "Notice");//Module
            url = HttpUtil.addParam(url, "func", "getgameqq");//Func
            url = HttpUtil.addParam(url, "gid", gid);//Gid
            url = HttpUtil.addParam(url, "platform", exParam);//Platform
            url = HttpUtil.addParam(url, "id", channelId);//Id
            url = HttpUtil.addParam(url, "v", String.valueOf(new Date().getTime()));
            log("requestServerQQ: url = " + url);

            HttpUtil.getJsonWithTimeout(
                    url,
                    httpTimeout,
                    json -> {
                        if (Logger.enabled) log("requestServerQQ: res = " + json.toString());

                        try {
                            if (json.getInt("code") == 1) {
                                JSONObject data = json.getJSONObject("data");
                                if (data.getBoolean("show")) {
                                    serverQq = data.getString("qq");
                                    log("requestServerQQ: mServerQQ = " + serverQq);
                                    callbackJs(callback, serverQq);
                                    return;
                                } else {
                                    log("requestServerQQ: res = " + json.toString());
                                }
                            } else {
                                log("requestServerQQ: fail = " + json.getString("msg"));
                            }
                            callbackJs(callback, "");
                        } catch (Exception e) {
                            logException("requestServerQQ: error!", e);
                            callbackJs(callback, "");
                        }
                    }
            );
        } else {
            callbackJs(callback, "");
        }
    }

    static void fetchConfigAsync(String callback) {

        String url = AppConfig.h5Url + "/login/";
        url = HttpUtil.addParam(url, "module", "Notice");//Module
        url = HttpUtil.addParam(url, "func", "minigameparameter");//Func
        url = HttpUtil.addParam(url, "gid", gid);//Gid
        url = HttpUtil.addParam(url, "v", String.valueOf(new Date().getTime()));
        log("getConfigAsyn: url = " + url);
        HttpUtil.getTextWithTimeout(
                url,
                httpTimeout,
                text -> {
                    log("getConfigAsyn: res = " + text);

                    // The text is cached as it arrives, without checking its content, and later
                    // fetchConfig calls return it without a new request.
                    cachedConfig = text;

                    if (callback != null && jsBridge != null) jsBridge.callJs(callback, text);
                }
        );
    }

    static void checkLogin(String token, String uid) {

        // The SDK uid and token are kept before the backend check, so they stay set even when the
        // check fails.
        SdkBridge.userId = uid;
        SdkBridge.token = token;

        log("checkLogin: uid = " + uid);

        String url = AppConfig.h5Url + "/fulllogin/";
        url = HttpUtil.addParam(url, "gid", gid);//Gid
        url = HttpUtil.addParam(url, "accountid", uid);//Accountid
        url = HttpUtil.addParam(url, "sessionid", token);//Sessionid
        url = HttpUtil.addParam(url, "v", String.valueOf(new Date().getTime()));
        log("checkLogin: url = " + url);

        HttpUtil.getTextWithTimeout(
                url,
                httpTimeout,
                text -> {

                    log("checkLogin: res = " + text);

                    try {
                        JSONObject json = new JSONObject(text);

                        boolean ok = json.getBoolean("result");
                        if (ok) {
                            // A success response without data.exparam throws and is reported as a
                            // login failure.
                            exParam = json.getJSONObject("data").getString("exparam");
                        } else {
                            text = "checkLogin error: " + json.getString("msg");
                        }
                        // loginResult reports both outcomes. On success the raw response text is
                        // passed to JS, and on failure the server message is passed.
                        loginResult(ok, text);
                    } catch (Exception e) {
                        notifyLoginResult(false, "checkLogin error: ", e);
                    }
                }
        );
    }

    static void shareMenu() {
    }

    static void sdkShareMenu() {
    }

    static void sdkAttention() {
    }

    /**
     * log and logException go through Logger.error, while logError writes to android.util.Log
     * directly.
     */
    static void log(String msg) {
        logException(msg, null);
    }

    static void logException(String msg, Exception e) {
        Logger.error(AppConfig.tag, logTag + ": " + msg, e);
    }

    static void logError(String msg) {
        logError(msg, null);
    }

    static void logError(String msg, Exception e) {
        Log.e(AppConfig.tag, logTag + ": " + msg, e);
    }

    /**
     * The only place paying is reset, so every pay outcome passes through here. jsBridge is called
     * without a null check, so it must already exist.
     */
    static void notifyPayResult(boolean ok, String msg, Exception e) {
        paying = false;

        logException(msg, e);

        if (ok) {
            jsBridge.onPaySuccess(msg);
        } else {
            jsBridge.onPayFail(msg);
        }
    }

    static void loginResult(boolean ok, String info) {
        notifyLoginResult(ok, info, null);
    }

    /**
     * A success while loggedIn is already true is reported as onSwitchAccount, otherwise as
     * onLoginSuccess. For example, a first success gives onLoginSuccess and sets loggedIn, and a
     * second success gives onSwitchAccount. loggedIn is written last so the check sees the
     * previous state, and any failure clears it.
     */
    static void notifyLoginResult(boolean ok, String info, Exception e) {
        logException(info, e);

        if (ok) {

            if (loggedIn) {
                jsBridge.onSwitchAccount(info);
            } else {
                jsBridge.onLoginSuccess(info);
            }
        } else {
            jsBridge.onLoginFail(info);
        }

        loggedIn = ok;
    }

    /**
     * Clearing loggedIn makes the next successful login report as a new login rather than a
     * switch.
     */
    static void notifyLogout(String info) {
        log(info);
        loggedIn = false;
        jsBridge.onLogout(info);
    }

    static void payResult(boolean ok, String info) {
        notifyPayResult(ok, info, null);
    }

    /**
     * The answer is dropped when there is no callback name or no bridge.
     */
    static void callbackJs(String callback, String data) {
        if (callback != null && jsBridge != null) jsBridge.callJs(callback, data);
    }
}
