/*
 * Carries one launch's settings as public fields with defaults: the Activity, the game address,
 * the page bridge object and its name, and cache, cipher and debug switches; nothing here checks
 * or derives a value.
 */
package crypto.xxtea;

import android.app.Activity;

/**
 * Settings handed to WebBootstrap.start.
 */
public class LaunchConfig {
    public Activity activity;
    public boolean debugEnabled = false;

    public String gameUrl;
    public Object jsInterface;
    /**
     * The default name equals the JsInterface class name.
     */
    public String jsInterfaceName = "JsInterface";
    // 首个游戏脚本加载后回调
    public FinishListener finishListener;

    // 地址中的目录标记, 决定本地路径
    public String localDirMarker;
    public String gameDirMarker;
    public String scriptDirMarker;

    // 下载缓存目录, 与更新界面的下载目录相同
    public String downloadDirName = "remote";
    public boolean cacheEnabled = true;
    public String ignoredFileNames = "";
    public String ignoredFormats = "";
    // 证书资源, SSL 错误时校验
    public String certAssetPath;

    public boolean cipherEnabled = true;
    public String cipherKeyText;
    public int[] cipherKey;

    public boolean keyboardAdjustEnabled = true;

    public String h5PageName;
    public boolean netDebugMode;
    public boolean webInspect;
    public String mDebugUrl;
    public boolean mUseHttp;
}
