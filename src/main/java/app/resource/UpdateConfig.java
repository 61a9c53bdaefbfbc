package app.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of UpdateActivity: where the version answer and the files come from, and where they go.
 */
public class UpdateConfig {
    // 版本接口地址
    public String apiBase = "https://game.example";
    // 资源下载地址
    public String cdnBase = "https://cdn.game.example";
    public String gameId = "1";
    // 拼在 appver=android 之后, 版本名之前
    public String verParam = "_";
    // useActivityContext 为 false 时使用
    public String verName = null;
    /**
     * When false, verName is used instead of the version read through the Activity context.
     */
    public boolean useActivityContext = true;
    public String resFolder = "game";
    public String jxResDir = "game";
    // 不下载、不解压的文件名
    public List<String> ignoreNames = new ArrayList<String>();
    public int notificationId = 1001;
    /**
     * Must be a drawable resource id; the default is the platform download icon.
     */
    public int notificationIcon = android.R.drawable.stat_sys_download;
    public String logTag = "WtGame";
}
