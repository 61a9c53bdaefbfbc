/*
 * Static entry point that builds the game screen from a LaunchConfig. start() copies the cipher
 * settings into the shared CipherHelper state, creates and configures a WebClient, then adds a
 * full-screen GameWebView, sets its WebView options and loads the game URL. The Activity, client,
 * view and keyboard adjuster are kept in static fields so that the lifecycle hooks reach the same
 * view later. Debug messages go through Logger only when the config enables debugging, while
 * logErrorWithCause always writes to Android's log.
 */
package crypto.xxtea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util.FileUtils;
import app.util.KeyboardLayoutAdjuster;
import app.util.Logger;
import app.util.ScreenUtil;

public class WebBootstrap {
    @SuppressLint({"StaticFieldLeak"}) static Activity activity = null;
    @SuppressLint({"StaticFieldLeak"}) static WebClient webClient = null;
    @SuppressLint({"StaticFieldLeak"}) static GameWebView gameWebView = null;

    @SuppressLint({"StaticFieldLeak"}) static KeyboardLayoutAdjuster keyboardAdjuster = null;

    static boolean debugEnabled = false;

    static void logMessage(String msg) {
        logIfEnabled(msg, null);
    }

    /**
     * Forces Logger.enabled on just for this one call, so debug messages print even when global
     * logging is off, then restores the caller's previous setting.
     */
    static void logIfEnabled(String msg, Exception e) {
        if (debugEnabled) {
            boolean wasEnabled = Logger.enabled;

            Logger.enabled = debugEnabled;
            Logger.error("WtGame", "WtWebLoad: " + msg, e);
            Logger.enabled = wasEnabled;
        }
    }

    static void logError(String msg) {
        logErrorWithCause(msg, null);
    }

    /**
     * Unlike logIfEnabled, this ignores debugEnabled and always logs.
     */
    static void logErrorWithCause(String msg, Exception e) {
        Log.e("WtGame", "WtWebLoad: " + msg, e);
    }

    public static WebClient getWebClient() {
        return webClient;
    }

    public static GameWebView getWebView() {
        return gameWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void start(LaunchConfig config) {
        // A text key, when given, replaces any int key in the config before that key is copied
        // into CipherHelper below.
        if (config.cipherKeyText != null) {
            config.cipherKey = CipherHelper.stringToIntKey(config.cipherKeyText);
        }

        activity = config.activity;
        // FileUtils is initialised with the Activity before any of its path helpers are used.
        FileUtils.init(activity);

        // CipherHelper fields are static and shared: WebClient reads keyCache both to decrypt
        // local files and to encrypt downloads before they are saved.
        CipherHelper.enabled = config.cipherEnabled;
        CipherHelper.keyCache = config.cipherKey;

        // Root directory for downloaded files; WebClient appends each resolved local URI to it.
        String downloadDir = FileUtils.createInteriorPath(activity, config.downloadDirName);

        webClient = new WebClient();
        webClient.applyConfig(config, downloadDir);

        Point point = ScreenUtil.getRealScreenSize(activity);
        boolean hasNotch = ScreenUtil.hasNotch(activity);

        // With a notch, the status bar height is removed from the view height. For example, a
        // 2340-pixel screen height with an 80-pixel status bar gives 2260.
        int height = hasNotch ? point.y - ScreenUtil.getStatusBarHeight(activity) : point.y;
        logMessage("界面尺寸: width = " + point.x + " height = " + height);

        // The root ConstraintLayout and the WebView each get their own LayoutParams object of the
        // same size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(point.x, height);
        ConstraintLayout rootLayout = new ConstraintLayout(activity);
        activity.setContentView(rootLayout, lp);

        lp = new WindowManager.LayoutParams(point.x, height);

        gameWebView = new GameWebView(activity);
        activity.addContentView(gameWebView, lp);

        // The static debugEnabled is assigned inside this call, so logMessage calls before this
        // point follow its previous value, which is false on the first start.
        WebView.setWebContentsDebuggingEnabled(debugEnabled = config.debugEnabled);

        // The JavaScript interface is exposed only when both the object and its name are
        // configured.
        if (config.jsInterface != null && config.jsInterfaceName != null) {
            gameWebView.addJavascriptInterface(config.jsInterface, config.jsInterfaceName);
        }

        KeyboardLayoutAdjuster.enabled = config.keyboardAdjustEnabled;
        keyboardAdjuster = new KeyboardLayoutAdjuster();
        // The adjuster is given the same width and height as the WebView.
        keyboardAdjuster.attach(gameWebView, point.x, height);

        // The client has to be installed before loadUrl so that the very first requests are
        // intercepted and served from local copies.
        gameWebView.setWebViewClient(webClient);
        gameWebView.setVerticalScrollBarEnabled(false);
        gameWebView.setHorizontalScrollBarEnabled(false);

        WebSettings webSet = gameWebView.getSettings();
        // The WebView's own HTTP cache is turned off; resources are cached instead through
        // WebClient's asset and download-directory lookup.
        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSet.setUserAgentString("User-Agent:Android");
        webSet.setSupportZoom(true);
        webSet.setBuiltInZoomControls(true);
        webSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSet.setAllowFileAccess(true);
        webSet.setDatabaseEnabled(true);
        webSet.setDomStorageEnabled(true);
        webSet.setJavaScriptEnabled(true);
        webSet.setBlockNetworkImage(false);
        webSet.setLoadsImagesAutomatically(true);
        webSet.setDefaultTextEncodingName("utf-8");
        webSet.setUseWideViewPort(true);
        webSet.setJavaScriptCanOpenWindowsAutomatically(true);

        Window window = activity.getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Loading comes last, after the client, JavaScript interface and settings are all in
        // place.
        gameWebView.loadUrl(config.gameUrl);
    }

    public static void onCreate(Context context) {
        logMessage("onCreate");
    }

    public static void onDestroy() {
        logMessage("onDestroy");

        // These null checks let the lifecycle hooks run safely before start() has created the
        // view.
        if (gameWebView != null) {
            gameWebView.destroy();
        }
    }

    public static void onPause() {
        logMessage("onPause");

        if (gameWebView != null) {
            gameWebView.onPause();
        }
    }

    public static void onRestart() {
        logMessage("onRestart");
    }

    public static void onResume() {
        logMessage("onResume");

        if (gameWebView != null) {
            gameWebView.onResume();
        }
    }

    public static void onStart() {
        logMessage("onStart");
    }

    public static void onStop() {
        logMessage("onStop");
    }
}
