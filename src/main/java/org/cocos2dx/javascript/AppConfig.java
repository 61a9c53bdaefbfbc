package org.cocos2dx.javascript;

/**
 * Static settings read by SdkBridge. The addresses point at the game server; a launcher or a
 * test may point them elsewhere before the Activity starts.
 */
public class AppConfig {
    public static boolean debug = false;
    public static boolean debugSdk = false;
    public static boolean useSdk = true;
    public static boolean requestPermission = true;
    public static boolean firstViewEnabled = true;
    public static boolean webInspect = false;
    public static boolean useHttp = false;

    public static String h5Mode = "index";
    public static String tag = "WtGame";

    // 游戏服务器地址
    public static String h5Url = "https://game.example";
    // 游戏页面地址
    public static String gameUrl = h5Url + "/H5Res/web/index.html";
}
