/*
 * Checks a server version manifest before the game starts, downloads whatever changed into the
 * app's internal "remote" directory, and then starts the configured main activity. Control runs
 * onCreate → startFlow → buildVerUrl → an HTTP fetch. On the UI thread it then goes through
 * parseVerInfo and checkAllRemote, a two-request join, to checkCacheVer. checkCacheVer picks a
 * baseline ver.json and builds toUpdateJson plus pendingBytes/pendingCount, which decideDownload
 * uses to confirm, download or launch. Downloads run one by one on a worker thread. After each
 * item, oldVerJson is updated and written to disk, and temp paths are tracked in oldText.txt so
 * leftovers are deleted on the next launch. The static config and mainClass must be set through
 * setLaunchConfig before the activity starts, because the flow dereferences config without null
 * checks.
 */
package app.resource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.download.DownloadConfig;
import app.download.DownloadListener;
import app.download.DownloadTask;
import app.http.HttpUtil;
import app.util.AppUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static fields are shared by every instance and are filled by the setters below, so they must
 * be assigned before the activity is created. All other fields are per-run state that resetState
 * partly clears at the start of startFlow.
 */
public class UpdateActivity extends Activity {

    /**
     * Supplies base URLs, folder names, ignore names, log tag and notification settings. Most
     * methods read it without a null check; only the log helpers fall back when it is null.
     */
    static UpdateConfig config;
    /**
     * The activity that launchMain starts once updating is finished or nothing needs downloading.
     */
    static Class<?> mainClass;
    /**
     * An optional receiver of (section, version) pairs from notifyVersions; every call site
     * null-checks it.
     */
    static ResultListener statusListener;
    /**
     * An optional receiver of JsRequest state codes: 1 on create, 2 on destroy, 3 when downloading
     * starts, 4 when finished and 5 for progress.
     */
    static RequestHandler progressListener;
    /**
     * An optional hook told about each section's realtime flag, about every remote or clientremote
     * entry queued, and when the download list is built.
     */
    static BridgeListener downloadListener;
    /**
     * When set and handleBack returns false, onCreate skips the whole update UI and launches the
     * main activity directly. When it is null, the update flow runs.
     */
    static BackHandler gate;

    public static void setLaunchConfig(Class<?> cls, UpdateConfig updateConfig) {
        mainClass = cls;
        config = updateConfig;
    }

    public static void setGate(BackHandler handler) {
        gate = handler;
    }

    public static void setProgressListener(RequestHandler h) {
        progressListener = h;
    }

    public static void setDownloadListener(BridgeListener l) {
        downloadListener = l;
    }

    public static void setStatusListener(ResultListener l) {
        statusListener = l;
    }

    /**
     * Prefixes every log message and is also the suffix of the notification channel id.
     */
    String tag = "WthuActivity";

    /**
     * Realtime flags come from each section's "realtime" key. A realtime section can still be
     * recorded in toUpdateJson, but it never adds to pendingBytes or pendingCount and is not
     * queued for download here.
     */
    boolean clientRemoteRealtime = false;
    boolean clientRealtime = false;
    boolean configRealtime = false;
    boolean remoteRealtime = false;
    /**
     * Set when a launch is requested while the activity is in the background. onResume or
     * onRestart consume it, and it also stops showNetLowTips from opening a dialog.
     */
    boolean launchPending = false;
    boolean inBackground = false;
    /**
     * A join counter for the two sub-manifest requests. checkCacheVer runs when tasksDone reaches
     * taskCount.
     */
    int taskCount = 0;
    int tasksDone = 0;

    android.app.Notification.Builder notificationBuilder = null;
    android.app.NotificationManager notificationManager = null;

    LinearLayout progressLayout = null;
    ProgressBar firstProgressBar = null;
    ProgressBar secondProgressBar = null;
    TextView titleView = null;
    TextView countView = null;
    TextView sizeView = null;
    TextView tipView = null;
    TextView statusView = null;

    /**
     * Temp download paths not yet completed, mirrored line by line into oldTextPath so files left
     * by an interrupted run are deleted by clearPendingFiles.
     */
    ArrayList<String> pendingFiles = null;
    String oldTextPath = null;
    /**
     * The "ver" of the new client section. addClientRemoteDownloads builds its CDN prefix from it.
     */
    String clientVer = null;
    String remoteDir = null;
    String verJsonPath = null;
    String resDir = null;
    String verUrl = null;

    Timer speedTimer = null;
    TimerTask speedTask = null;
    /**
     * oldVerJson is the baseline (cached, local or a fresh empty object) and is mutated as each
     * download completes. newVerJson is the server manifest with the fetched sub-manifests merged
     * in. toUpdateJson holds only the entries chosen for update.
     */
    JSONObject oldVerJson = null;
    JSONObject newVerJson = null;
    JSONObject toUpdateJson = null;
    JSONObject newClientJson = null;

    /**
     * doneCount/totalCount track files, and doneBytes/totalBytes track the current file as
     * reported by DownloadTask. downloadedBytes accumulates across all files for the speed
     * sampler, and lastBytes is its value at the previous tick.
     */
    int totalCount = 0;
    int doneCount = 0;
    int totalBytes = 0;
    int doneBytes = 0;
    int lastBytes = 0;
    int downloadedBytes = 0;
    /**
     * 0 means no connection, 1 mobile and 2 Wi-Fi, as set by isNetworkAvailable. Only 1 triggers
     * the size confirmation dialog.
     */
    int networkType = 0;
    int pendingBytes = 0;
    int pendingCount = 0;
    /**
     * Once true, the network dialog is never shown again and checkLowSpeed stops counting.
     */
    boolean netLowShown = false;

    /**
     * Times are in milliseconds except timeoutSeconds. lowSpeedThreshold (60,000 ms) is both the
     * stall time that opens the network dialog and the timeout handed to each DownloadTask.
     */
    long startDelay = 2000;
    long speedInterval = 1000;
    long lowSpeedMillis = 0;
    long timeoutSeconds = 60;
    long lowSpeedThreshold = 60 * 1000;

    /**
     * An array so the anonymous DownloadListener can read the current value. onDestroy sets it to
     * true, so isCancelled reports cancellation to a running transfer.
     */
    final boolean[] cancelFlag = { false };

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; the user must confirm in the exit dialog, which
        // ends the process.
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifyState(1);
        // This runs before the gate check, so even the direct-launch path deletes temp files left
        // by an earlier interrupted run when launchMain calls clearPendingFiles.
        loadOldList();
        if (gate != null && !gate.handleBack()) {
            launchOrDefer();
        } else {
            ResourceHelper.init(this);
            AppUtil.setImmersiveMode(this);
            AppUtil.keepScreenOn(this);
            // The layout must be set before startFlow, because resetState calls
            // setProgressVisible, which looks up the progress view.
            setContentView(ResourceHelper.LayoutRes.activity);
            startFlow();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtil.setImmersiveMode(this);
        inBackground = false;
        // Runs a launch that was deferred while the activity was in the background.
        startPendingActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any later launchOrDefer call now sets launchPending instead of starting the main
        // activity.
        inBackground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.setImmersiveMode(this);
        inBackground = false;
        startPendingActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSpeedTimer();
        notifyState(2);
        cancelNotification();
        // After this, isCancelled returns true for any transfer still running on the download
        // thread.
        cancelFlag[0] = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed here; it opens the same confirmation as onBackPressed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        showExitDialog();
        return true;
    }

    void startFlow() {
        // Counters and pending totals are cleared first, so a rerun does not add to the previous
        // run's sizes.
        resetState();
        if (isNetworkAvailable()) {
            buildVerUrl();
        } else {
            showNetLowTips();
        }
    }

    void buildVerUrl() {
        // Example: if remoteDir is R, the cache manifest is R/ver.json and resDir is
        // R/res/<resFolder>.
        remoteDir = FileUtils.createInteriorPath(this, "remote");
        logInfo("checkVer: mRemotePath = " + remoteDir);
        verJsonPath = remoteDir + "/ver.json";
        logInfo("checkVer: mVerPath = " + verJsonPath);
        resDir = remoteDir + "/res/" + config.resFolder;
        logInfo("checkVer: mResDir = " + resDir);
        String verName = null;
        // config.verName is used only when useActivityContext is false and verName is non-null.
        // Otherwise AppUtil.getVersionName is called with this activity, or with null when
        // useActivityContext is false.
        Activity context = config.useActivityContext ? this : null;
        if (!config.useActivityContext && config.verName != null) {
            verName = config.verName;
        } else {
            verName = AppUtil.getVersionName(context);
        }
        logInfo("checkVer: verName = " + verName);
        // The current time in milliseconds goes in the v parameter, so every request URL is
        // different.
        String time = String.valueOf(new Date().getTime());
        verUrl = config.apiBase + "/login/?appver=android" + config.verParam + verName + "&module=Notice&func=appversion&gid=" + config.gameId
                + "&v=" + time;
        logInfo("checkVer: verUrl = " + verUrl);
        requestVerInfo();
    }

    void requestVerInfo() {
        // The response callback is passed to postVerResponse, which moves parsing onto the UI
        // thread where all later flow state is touched.
        HttpUtil.getTextWithTimeout(verUrl, timeoutSeconds, (s) -> postVerResponse(s));
    }

    private void postVerResponse(String res) {
        runOnUiThread(() -> parseVerInfo(res));
    }

    void parseVerInfo(String res) {
        try {
            // Escaped "\/" sequences are turned into plain slashes before parsing and logging. A
            // null response throws here and falls into the outer catch, which shows the network
            // dialog.
            String fixed = res.replace("\\/", "/");
            logInfo("reqRemoteVerRes res =  " + fixed);
            newVerJson = new JSONObject(fixed);
            boolean result = true;
            // A missing "result" key is treated as success through the inner catch. Only an
            // explicit false, or an unparsable body, shows the network dialog.
            try {
                result = newVerJson.getBoolean("result");
                logInfo("reqRemoteVerRes result =  " + result);
                if (!result) {
                    showNetLowTips();
                } else {
                    checkAllRemote();
                }
            } catch (Exception e) {
                checkAllRemote();
            }
        } catch (Exception e) {
            logError("reqRemoteVerRes error: ", e);
            showNetLowTips();
        }
    }

    void checkAllRemote() {
        // Both requests are started from the UI thread, and their completions return to it, so
        // tasksDone is never updated concurrently. tasksDone is reset before the loop so a late
        // first completion cannot reach the target early.
        String[] keys = { "clientremote", "remote" };
        taskCount = 2;
        tasksDone = 0;
        for (int i = 0; i < taskCount; i++) {
            checkRemoteUrl(i, keys[i]);
        }
    }

    void checkRemoteUrl(int index, String key) {
        try {
            // A missing section or a missing "url" still counts as done; otherwise the join would
            // never reach taskCount and the flow would stall.
            JSONObject json = newVerJson.getJSONObject(key);
            String url = null;
            try {
                url = json.getString("url");
                fetchRemoteUrl(index, key, url);
            } catch (Exception e) {
                onTaskDone(index);
            }
        } catch (Exception e) {
            logError("checkRemoteUrl error: ", e);
            onTaskDone(index);
        }
    }

    void fetchRemoteUrl(int index, String key, String url) {
        HttpUtil.getTextWithTimeout(url, timeoutSeconds, (s) -> postRemoteJson(index, key, s));
    }

    private void postRemoteJson(int index, String key, String res) {
        runOnUiThread(() -> parseRemoteJson(index, key, res));
    }

    void onTaskDone(int index) {
        // Reached exactly once, on the second completion, whichever order the requests finish in.
        if (++tasksDone == taskCount) {
            checkCacheVer();
        }
    }

    void parseRemoteJson(int index, String key, String res) {
        try {
            JSONObject json = new JSONObject(res);
            // The fetched object replaces the stub (which held only the url) under the same key.
            // On a parse failure the stub stays, and the join still advances.
            newVerJson.put(key, json);
        } catch (Exception e) {
            logError("reqRemoteJson " + key + " error: ", e);
        }
        onTaskDone(index);
    }

    void checkCacheVer() {
        // There are two baselines: the ver.json read through the context (localVerJson) and the
        // cached copy at verJsonPath. The cache wins, then the local copy, and with neither every
        // section is taken as new by updateNewVer.
        JSONObject localVerJson = FileUtils.readJson("ver.json", this);
        if (localVerJson != null && Logger.enabled) {
            logInfo("checkCacheVer localVerJson = " + localVerJson.toString().replace("\\/", "/"));
        }
        JSONObject cacheVerJson = FileUtils.readJson(verJsonPath);
        if (cacheVerJson != null && Logger.enabled) {
            logInfo("checkCacheVer cacheVerJson = " + cacheVerJson.toString().replace("\\/", "/"));
        }
        newClientJson = getVerJson("client", newVerJson, "mNewVerJson");
        clientVer = getVer("client", newClientJson, "mNewClientJson");
        // A false result means checkOldApp has already cleared the cache and rerun this method, so
        // this call must stop here.
        boolean isContinue = checkOldApp(cacheVerJson, localVerJson);
        if (isContinue) {
            notifyVersions();
            checkRealtime();
            if (cacheVerJson != null) {
                checkVerJson(cacheVerJson);
            } else {
                if (localVerJson != null) {
                    checkVerJson(localVerJson);
                } else {
                    logInfo("checkCacheVer updateNewVer");
                    updateNewVer();
                }
            }
        }
    }

    void checkRealtime() {
        clientRealtime = isRealtime("client");
        configRealtime = isRealtime("config");
        remoteRealtime = isRealtime("remote");
        clientRemoteRealtime = isRealtime("clientremote");
    }

    boolean isRealtime(String key) {
        // A missing section or flag counts as not realtime. Every key's result is still passed to
        // downloadListener.onToggle.
        boolean realtime = false;
        try {
            JSONObject json = newVerJson.getJSONObject(key);
            realtime = json.getBoolean("realtime");
        } catch (Exception e) {
        }
        if (downloadListener != null) {
            downloadListener.onToggle(key, realtime);
        }
        return realtime;
    }

    /**
     * Only when both baselines exist and both have an app version are they compared. If
     * compareVersion returns anything other than 0 or 1, remoteDir is deleted and checkCacheVer
     * starts over. If the delete fails, the stale cache is used.
     */
    boolean checkOldApp(JSONObject cacheVerJson, JSONObject localVerJson) {
        if (cacheVerJson != null && localVerJson != null) {
            String localAppVer = getVer("app", getVerJson("app", localVerJson, "localVerJson"), "localAppJson");
            logInfo("checkOldApp localAppVer: " + localAppVer);
            String cacheAppVer = getVer("app", getVerJson("app", cacheVerJson, "cacheVerJson"), "cacheAppJson");
            logInfo("checkOldApp cacheAppVer: " + cacheAppVer);
            if (cacheAppVer != null && localAppVer != null) {
                int status = AppUtil.compareVersion(cacheAppVer, localAppVer);
                if (status != 0 && status != 1) {
                    if (FileUtils.deleteDirectory(remoteDir)) {
                        checkCacheVer();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns null for a missing key and also when json itself is null, because the resulting
     * NullPointerException is caught. Callers chain it into getVer without checks for this reason.
     */
    JSONObject getVerJson(String key, JSONObject json, String tag) {
        JSONObject verJson = null;
        try {
            verJson = json.getJSONObject(key);
        } catch (Exception e) {
            logError(tag + " getVerJson error: key = " + key, e);
        }
        return verJson;
    }

    /**
     * Reads "ver" from the given section, not from the key argument, which is used only in the log
     * message. Returns null for a null or versionless section.
     */
    String getVer(String key, JSONObject json, String tag) {
        String ver = null;
        try {
            ver = json.getString("ver");
        } catch (Exception e) {
            logException(tag + " getVer error: key = " + key, e);
        }
        return ver;
    }

    void checkVerJson(JSONObject verJson) {
        try {
            oldVerJson = verJson;
            // When an app update exists, checkAppVer has already opened the store dialog, so no
            // resources are checked or downloaded. Any unexpected exception in this sequence ends
            // the process.
            boolean hasAppUpdate = checkAppVer();
            if (!hasAppUpdate) {
                toUpdateJson = new JSONObject();
                // Client changes are checked first because that step may copy the new client
                // section into oldVerJson before the other sections are compared.
                checkClientChanges();
                checkConfigVerNow();
                checkRemoteVer();
                decideDownload();
            }
        } catch (Exception e) {
            logException("checkVerJson error: ", e);
            System.exit(0);
        }
    }

    void decideDownload() {
        if (pendingCount > 0) {
            // Confirmation is asked only on mobile data. When every changed item is realtime,
            // pendingCount stays 0 and the app launches without building a download list.
            boolean onMobileData = networkType == 1 && pendingBytes > 0;
            if (onMobileData) {
                showDownloadTips(pendingBytes);
            } else {
                startDownload();
            }
        } else {
            launchOrDefer();
        }
    }

    void checkConfigVerNow() {
        checkNewVer("config", configRealtime);
    }

    void checkRemoteVer() {
        checkVer("remote", remoteRealtime);
    }

    /**
     * When the new manifest has clientremote, the client section is stored into the baseline as
     * is, and the client zip is never queued. Updating then happens per file through clientremote:
     * compared against the baseline when it has that section, otherwise taken whole. Without
     * clientremote, client is compared as a single versioned zip.
     */
    void checkClientChanges() {
        JSONObject newClientRemoteJson = getVerJson("clientremote", newVerJson, "mNewVerJson");
        if (newClientRemoteJson != null) {
            if (newClientJson != null) {
                try {
                    oldVerJson.put("client", newClientJson);
                } catch (Exception e) {
                    logException("checkClientVer: replace client ver error: ", e);
                }
            }
            JSONObject oldClientRemoteJson = getVerJson("clientremote", oldVerJson, "mOldVerJson");
            if (oldClientRemoteJson != null) {
                checkClientRemote();
            } else {
                setClientRemoteVer();
            }
        } else {
            if (newClientJson != null) {
                checkNewVer("client", clientRealtime);
            }
        }
    }

    /**
     * With no baseline, the new app version is recorded so the saved ver.json carries it, and
     * every section is taken without comparison.
     */
    void updateNewVer() {
        try {
            oldVerJson = new JSONObject();
            copyAppVer();
            toUpdateJson = new JSONObject();
            checkClientVer();
            setConfigVer();
            setRemoteVer();
            decideDownload();
        } catch (Exception e) {
            logException("updateNewVer error: ", e);
            System.exit(0);
        }
    }

    void checkClientRemote() {
        checkVer("clientremote", clientRemoteRealtime);
    }

    /**
     * Handles a zip-style section (ver plus size). An update is needed when the baseline has no
     * version, or when the new version is non-null and different. Example: old "1.2", new "1.3",
     * size "5000" puts the section and adds 5000 to pendingBytes unless it is realtime. A size
     * string "null" or "0" skips it.
     */
    void checkNewVer(String key, boolean realtime) {
        JSONObject oldKeyJson = getVerJson(key, oldVerJson, "mOldVerJson");
        String oldVer = getVer(key, oldKeyJson, "oldJson");
        JSONObject newKeyJson = getVerJson(key, newVerJson, "mNewVerJson");
        String newVer = getVer(key, newKeyJson, "newJson");
        if (newKeyJson != null) {
            try {
                boolean needSave = false;
                if (oldVer == null) {
                    needSave = true;
                }
                if (newVer != null && !newVer.equals(oldVer)) {
                    needSave = true;
                }
                if (needSave) {
                    String size = newKeyJson.getString("size");
                    int newSize = size.equals("null") ? 0 : Integer.parseInt(size);
                    if (newSize > 0) {
                        toUpdateJson.put(key, newKeyJson);
                        if (!realtime) {
                            pendingBytes += newSize;
                            pendingCount++;
                        }
                    }
                }
            } catch (Exception e) {
                logException("checkNewVer error: key = " + key, e);
            }
        }
    }

    void setConfigVer() {
        setUpdateVer("config", configRealtime);
    }

    void setClientRemoteVer() {
        setRemoteUpdateVer("clientremote", clientRemoteRealtime);
    }

    void setRemoteVer() {
        setRemoteUpdateVer("remote", remoteRealtime);
    }

    /**
     * Every key except "realtime" is a file path mapped to an array whose index 1 is the size. A
     * non-array value throws, and the catch leaves the whole key absent from toUpdateJson.
     */
    void setRemoteUpdateVer(String key, boolean realtime) {
        try {
            JSONObject updateJson = new JSONObject();
            JSONObject keyJson = newVerJson.getJSONObject(key);
            Iterator<String> it = keyJson.keys();
            while (it.hasNext()) {
                String path = it.next();
                if (!path.equals("realtime")) {
                    JSONArray childJson = keyJson.getJSONArray(path);
                    int size = childJson.getInt(1);
                    updateJson.put(path, childJson);
                    if (!realtime) {
                        pendingBytes += size;
                        pendingCount++;
                    }
                }
            }
            toUpdateJson.put(key, updateJson);
        } catch (Exception e) {
            logException("setRemoteUpdateVer error: ", e);
        }
    }

    /**
     * Per-file comparison. A file found neither on disk nor in the bundled assets is always
     * queued. An existing file is queued when the baseline has no entry, or a different version,
     * for that path. Example: ["v3", 2048] against a baseline ["v2", ...] queues the file and adds
     * 2048 bytes.
     */
    void checkVer(String key, boolean realtime) {
        JSONObject verJson = getVerJson(key, newVerJson, "mNewVerJson");
        if (verJson != null) {
            try {
                JSONObject updateJson = new JSONObject();
                Iterator<String> it = verJson.keys();
                JSONObject oldKeyJson = getVerJson(key, oldVerJson, "mOldVerJson");
                while (it.hasNext()) {
                    String path = it.next();
                    if (!path.equals("realtime")) {
                        JSONArray childJson = verJson.getJSONArray(path);
                        String toVer = childJson.getString(0);
                        int size = childJson.getInt(1);
                        boolean notExist = !FileUtils.exists((key.equals("clientremote") ? remoteDir + "/web" : resDir) + "/" + path)
                                && !FileUtils.exists("assets:///" + config.resFolder + "/" + path);
                        if (notExist) {
                            updateJson.put(path, childJson);
                            if (!realtime) {
                                pendingBytes += size;
                                pendingCount++;
                            }
                        } else {
                            String localVer = null;
                            try {
                                // When the baseline section exists but lacks this path,
                                // getJSONArray throws and the catch below queues the file. A null
                                // baseline section gives localVer null, which also never equals
                                // toVer.
                                JSONArray oldChildJson = oldKeyJson != null ? oldKeyJson.getJSONArray(path) : null;
                                if (oldChildJson != null) {
                                    localVer = oldChildJson.getString(0);
                                }
                                if (!toVer.equals(localVer)) {
                                    updateJson.put(path, childJson);
                                    if (!realtime) {
                                        pendingBytes += size;
                                        pendingCount++;
                                    }
                                }
                            } catch (Exception e) {
                                updateJson.put(path, childJson);
                                if (!realtime) {
                                    pendingBytes += size;
                                    pendingCount++;
                                }
                            }
                        }
                    }
                }
                toUpdateJson.put(key, updateJson);
            } catch (Exception e) {
                logException("checkRemoteVer " + key + " error: ", e);
            }
        }
    }

    void copyAppVer() {
        try {
            // Copies the app section by reference into the new baseline.
            JSONObject newAppJson = newVerJson.getJSONObject("app");
            oldVerJson.put("app", newAppJson);
        } catch (Exception e) {
            logException("setAppUpdateVer get newAppJson error: ", e);
        }
    }

    /**
     * Like checkNewVer but with no version comparison; only a positive size decides.
     */
    void setUpdateVer(String key, boolean realtime) {
        try {
            JSONObject newJson = newVerJson.getJSONObject(key);
            String size = newJson.getString("size");
            int newSize = size.equals("null") ? 0 : Integer.parseInt(size);
            if (newSize > 0) {
                toUpdateJson.put(key, newJson);
                if (!realtime) {
                    pendingBytes += newSize;
                    pendingCount++;
                }
            }
        } catch (Exception e) {
            logException("setUpdateVer error: key = " + key, e);
        }
    }

    /**
     * The no-baseline counterpart of checkClientChanges: clientremote files are all taken and the
     * client section is copied into the baseline, else the client zip is taken by size.
     */
    void checkClientVer() {
        if (getVerJson("clientremote", newVerJson, "mNewVerJson") != null) {
            setClientRemoteVer();
            if (newClientJson != null) {
                try {
                    oldVerJson.put("client", newClientJson);
                } catch (Exception e) {
                    logException("checkClientVer: replace client ver error: ", e);
                }
            }
        } else {
            setUpdateVer("client", clientRealtime);
        }
    }

    void startDownload() {
        notifyState(3);
        JSONArray downloadList = new JSONArray();
        // Zip sections are skipped here when realtime. The remote helpers check realtime per item,
        // so they still report every entry to downloadListener.onInvoke.
        if (!clientRealtime) {
            addClientDownload(downloadList);
        }
        if (!configRealtime) {
            addConfigDownload(downloadList);
        }
        addRemoteDownloads(downloadList);
        addClientRemoteDownloads(downloadList);
        if (downloadListener != null) {
            downloadListener.onFinish();
        }
        startDownloadIfAny(downloadList);
    }

    void addClientDownload(JSONArray downloadList) {
        addZipDownload(downloadList, "client");
    }

    void addConfigDownload(JSONArray downloadList) {
        addZipDownload(downloadList, "config");
    }

    /**
     * Example: key "config" with ver "7" gives name "/config/7.zip", local path remoteDir +
     * "/config/7.zip" and URL cdnBase + "/Download/config/7.zip". After download,
     * oldVerJson.config is set to this section. A key missing from toUpdateJson throws and is
     * silently skipped.
     */
    void addZipDownload(JSONArray downloadList, String key) {
        try {
            JSONObject keyJson = toUpdateJson.getJSONObject(key);
            String name = "/" + key + "/" + keyJson.getString("ver") + ".zip";
            String path = remoteDir + name;
            String url = config.cdnBase + "/Download" + name;
            JSONObject newDownloadJson = new JSONObject();
            // The entry is added to the list before its fields are filled; the list holds the same
            // object, so the later puts still show up.
            downloadList.put(newDownloadJson);
            newDownloadJson.put("url", url);
            newDownloadJson.put("dir", path);
            newDownloadJson.put("parentJson", oldVerJson);
            newDownloadJson.put("childKey", key);
            newDownloadJson.put("childVal", keyJson);
            String sizeStr = keyJson.getString("size");
            int size = sizeStr.equals("null") ? 0 : Integer.parseInt(sizeStr);
            newDownloadJson.put("size", size);
        } catch (Exception ignored) {
        }
    }

    void addRemoteDownloads(JSONArray downloadList) {
        try {
            String path = remoteDir + "/res";
            String prefix = config.cdnBase + "/jx_res/" + config.jxResDir;
            JSONObject keyJson = toUpdateJson.getJSONObject("remote");
            Iterator<String> it = keyJson.keys();
            JSONObject old = null;
            try {
                old = oldVerJson.getJSONObject("remote");
            } catch (Exception ignored) {
            }
            // A baseline section is created when missing, so finished files have a parent object
            // in oldVerJson to be recorded into.
            if (old == null) {
                old = new JSONObject();
                oldVerJson.put("remote", old);
            }
            while (it.hasNext()) {
                String filePath = it.next();
                JSONArray childJson = keyJson.getJSONArray(filePath);
                if (downloadListener != null) {
                    downloadListener.onInvoke("remote", filePath, childJson);
                }
                if (!remoteRealtime) {
                    String url = prefix + "/" + filePath;
                    String newPath = path + "/" + config.resFolder + "/" + filePath;
                    JSONObject newDownloadJson = new JSONObject();
                    downloadList.put(newDownloadJson);
                    newDownloadJson.put("url", url);
                    newDownloadJson.put("dir", newPath);
                    newDownloadJson.put("parentJson", old);
                    newDownloadJson.put("childKey", filePath);
                    newDownloadJson.put("childVal", childJson);
                    String toVer = childJson.getString(0);
                    newDownloadJson.put("tempName", toVer);
                    int size = childJson.getInt(1);
                    newDownloadJson.put("size", size);
                }
            }
        } catch (Exception e) {
            logException("setDownloadRemoteList error: ", e);
        }
    }

    void addClientRemoteDownloads(JSONArray downloadList) {
        try {
            String path = remoteDir + "/web";
            String prefix = config.cdnBase + "/H5Res/" + clientVer + "/web";
            JSONObject keyJson = toUpdateJson.getJSONObject("clientremote");
            Iterator<String> it = keyJson.keys();
            JSONObject oldKeyJson = null;
            try {
                oldKeyJson = oldVerJson.getJSONObject("clientremote");
            } catch (Exception ignored) {
            }
            if (oldKeyJson == null) {
                oldKeyJson = new JSONObject();
                oldVerJson.put("clientremote", oldKeyJson);
            }
            while (it.hasNext()) {
                String filePath = it.next();
                // Ignored names are skipped before onInvoke, so the listener never hears of them.
                if (isIgnored(filePath)) {
                    continue;
                }
                JSONArray childJson = keyJson.getJSONArray(filePath);
                if (downloadListener != null) {
                    downloadListener.onInvoke("clientremote", filePath, childJson);
                }
                if (!clientRemoteRealtime) {
                    String url = prefix + "/" + filePath;
                    String newPath = path + "/" + filePath;
                    JSONObject newDownloadJson = new JSONObject();
                    downloadList.put(newDownloadJson);
                    newDownloadJson.put("url", url);
                    newDownloadJson.put("dir", newPath);
                    newDownloadJson.put("parentJson", oldKeyJson);
                    newDownloadJson.put("childKey", filePath);
                    newDownloadJson.put("childVal", childJson);
                    String toVer = childJson.getString(0);
                    newDownloadJson.put("tempName", toVer);
                    int size = childJson.getInt(1);
                    newDownloadJson.put("size", size);
                }
            }
        } catch (Exception e) {
            logException("setDownloadClientRemoteList error: ", e);
        }
    }

    /**
     * Compares only the last path segment with config.ignoreNames; for example "img/ui/logo.png"
     * is matched as "logo.png". File.separator is used as the split pattern.
     */
    boolean isIgnored(String path) {
        String lastName = path;
        if (path.contains(File.separator)) {
            String[] arr = path.split(File.separator);
            lastName = arr[arr.length - 1];
        }
        for (String item : config.ignoreNames) {
            if (lastName.equals(item)) {
                logInfo("path = " + path + "      lastName = " + lastName + "     ignoreName = " + item);
                return true;
            }
        }
        return false;
    }

    void startDownloadIfAny(JSONArray downloadList) {
        int downloadCount = downloadList.length();
        // With an empty list, no progress UI, timer or thread is started and the app launches at
        // once.
        if (downloadCount > 0) {
            setStatusResource(ResourceHelper.StringRes.updateTips);
            setDownloadProgress(0, downloadCount);
            startSpeedTimer();
            applyProgressConfig();
            new Thread(() -> runDownloads(downloadList)).start();
        } else {
            launchOrDefer();
        }
    }

    /**
     * Runs on the worker thread started above.
     */
    private void runDownloads(JSONArray list) {
        downloadAll(list);
    }

    /**
     * Items download strictly in order on the worker thread. The success flag is read right after
     * each DownloadTask is constructed, and a failure stops the whole loop. Every completed item
     * is committed to ver.json before the next one starts.
     */
    void downloadAll(JSONArray list) {
        try {
            int count = list.length();
            int index = 0;
            while (index < count) {
                JSONObject child = list.getJSONObject(index);
                String url = child.getString("url");
                String path = child.getString("dir");
                // Targets that resolve outside remoteDir are skipped but still counted, so
                // progress still reaches the total.
                if (!isInsideDir(remoteDir, path)) {
                    logInfo("download skip: dirPath = " + path);
                    index++;
                    setDownloadProgress(index, count);
                    continue;
                }
                String folder = path.substring(0, path.lastIndexOf(File.separator));
                File folderFile = new File(folder);
                if (!folderFile.exists() && !folderFile.mkdirs()) {
                    logInfo("download mkdirs error: dirPath = " + folder);
                }
                final boolean[] success = { true };
                String tempName = null;
                try {
                    tempName = child.getString("tempName");
                } catch (Exception ignored) {
                }
                // With a tempName, the temp file is folder/<tempName>.<format>.wttemp, where
                // format is the "format" value HttpUtil.parseUrl returns for the target path.
                // Without one it is simply path + ".wttemp".
                String tempPath = folder + "/" + tempName + "." + HttpUtil.parseUrl(path).get("info").get("format") + ".wttemp";
                if (tempName == null) {
                    tempPath = path + ".wttemp";
                }
                if (!isInsideDir(remoteDir, tempPath)) {
                    logInfo("download skip: tempPath = " + tempPath);
                    index++;
                    setDownloadProgress(index, count);
                    continue;
                }
                // The temp path is recorded before the transfer, so if the process dies
                // mid-download the next launch finds and deletes it.
                addPendingFile(tempPath);
                DownloadConfig downloadConfig = new DownloadConfig();
                downloadConfig.url = url;
                downloadConfig.dir = path;
                downloadConfig.fileName = tempName;
                downloadConfig.expectedSize = child.getInt("size");
                downloadConfig.timeout = (int) lowSpeedThreshold;
                new DownloadTask(downloadConfig, new DownloadListener() {
                    @Override
                    public boolean isCancelled() {
                        // cancelFlag is never reassigned, so this returns the value onDestroy
                        // sets.
                        return cancelFlag != null ? cancelFlag[0] : true;
                    }

                    @Override
                    public void onProgress(int bytes, int total, int sum) {
                        // Each chunk is added to the running total read by the speed timer. The
                        // listener's total and sum become done and size for the per-file display.
                        downloadedBytes += bytes;
                        onBytesProgress(total, sum);
                    }

                    @Override
                    public void onError() {
                        success[0] = false;
                    }

                    @Override
                    public void onFinish() {
                        success[0] = true;
                    }
                });
                // The failed item is not recorded in the baseline and its temp path stays listed,
                // so the next run retries it and cleans up. The remaining items are not attempted.
                if (!success[0]) {
                    runOnUiThread(() -> showNetLowTips());
                    return;
                }
                removePendingFile(tempPath);
                // The section is chosen from the URL: client zips extract into remoteDir and
                // config zips into resDir. Other downloads are used in place.
                if (url.contains("/Download/client/")) {
                    unzipFile(path, remoteDir);
                }
                if (url.contains("/Download/config/")) {
                    unzipFile(path, resDir);
                }
                index++;
                setDownloadProgress(index, count);
                // parentJson is oldVerJson or one of its sub-objects, so this put marks the item
                // as current. Writing ver.json after every item means an interrupted run
                // re-downloads only unfinished items.
                JSONObject parentJson = child.getJSONObject("parentJson");
                String childKey = child.getString("childKey");
                try {
                    // Zip sections store an object and file entries store an array; the first put
                    // fails for arrays and the catch stores the array form.
                    parentJson.put(childKey, child.getJSONObject("childVal"));
                } catch (Exception e) {
                    parentJson.put(childKey, child.getJSONArray("childVal"));
                }
                saveVerJson();
            }
            runOnUiThread(() -> finishUpdate());
        } catch (Exception e) {
            logException("download error: ", e);
            runOnUiThread(() -> showNetLowTips());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. The strict prefix with a
     * separator rejects the base itself and siblings such as "remote2". Example: base /d/remote
     * and path /d/remote/../x resolve to /d/x and are rejected. An IOException also rejects.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    void finishUpdate() {
        setStatusResource(ResourceHelper.StringRes.updateEndTips);
        // The completion message shows for startDelay (2 s) before launching.
        delayLaunch(startDelay);
        notifyState(4);
    }

    void exitApp() {
        finish();
        // finish alone would leave the process alive; System.exit ends it right after.
        System.exit(0);
    }

    void saveVerJson() {
        // Writes the whole, partly updated baseline; a failed write is only logged, so the next
        // run repeats work.
        boolean result = FileUtils.writeJson(oldVerJson, verJsonPath);
        if (!result) {
            logInfo("saveVerJson fail");
        }
    }

    /**
     * Runs on the thread that reports progress, usually the download worker. Example: with 3 of 5
     * files, the title shows "(3 / 5)" and the bar shows 3 of max 5. Only when both counts and
     * bytes reach their totals does it switch to the finished text.
     */
    void updateNotification() {
        if (notificationBuilder != null && notificationManager != null) {
            boolean isEnd = doneCount >= totalCount && doneBytes >= totalBytes;
            if (isEnd) {
                String title = getString(ResourceHelper.StringRes.updateNotificationFinish);
                notificationBuilder.setContentTitle(title);
                String content = getString(ResourceHelper.StringRes.updateNotificationTouchStart);
                notificationBuilder.setContentText(content);
            } else {
                String countTips = doneCount + " / " + totalCount;
                String titleTips = getString(ResourceHelper.StringRes.updateNotificationFileNum);
                notificationBuilder.setContentTitle(titleTips + "(" + countTips + ")");
                String sizeTips = formatBytes(doneBytes) + " / " + formatBytes(totalBytes);
                String contentTips = getString(ResourceHelper.StringRes.updateNotificationSizeNum);
                notificationBuilder.setContentText(contentTips + "(" + sizeTips + ")");
            }
            notificationBuilder.setProgress(totalCount, doneCount, false);
            notificationManager.notify(config.notificationId, notificationBuilder.build());
        }
    }

    void launchOrDefer() {
        // In the background the launch waits for onResume or onRestart, which call
        // startPendingActivity.
        if (!inBackground) {
            launchMain();
        } else {
            launchPending = true;
        }
    }

    void launchMain() {
        // Temp files are deleted first so no partial download survives into the main activity. The
        // zero transition hides the switch.
        clearPendingFiles();
        startActivity(new Intent(this, mainClass));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Deletes every listed temp path and then the list file itself.
     */
    void clearPendingFiles() {
        if (pendingFiles != null) {
            if (pendingFiles.size() > 0) {
                for (String item : pendingFiles) {
                    FileUtils.deleteDirectory(item);
                }
                pendingFiles.clear();
            }
            FileUtils.deleteDirectory(oldTextPath);
        }
    }

    void loadOldList() {
        String content = "";
        // Builds oldText.txt in the interior path root; its content is one temp path per line.
        oldTextPath = FileUtils.getInteriorPath("") + "/" + "oldText.txt";
        boolean exists = FileUtils.exists(oldTextPath);
        if (exists) {
            String text = FileUtils.readText(oldTextPath);
            if (text != null) {
                content = text;
            }
        }
        // Whatever the file holds, the list becomes mutable so add and remove can change it.
        String[] arr = content.split("\n");
        pendingFiles = new ArrayList<String>(Arrays.asList(arr));
    }

    /**
     * Each change is written to disk immediately, so the file matches memory if the process dies.
     */
    void removePendingFile(String path) {
        if (pendingFiles != null) {
            pendingFiles.remove(path);
            saveOldList();
        }
    }

    void addPendingFile(String path) {
        if (pendingFiles != null && !pendingFiles.contains(path)) {
            pendingFiles.add(path);
            saveOldList();
        }
    }

    /**
     * An empty list removes the file rather than writing an empty one.
     */
    void saveOldList() {
        if (pendingFiles != null) {
            if (pendingFiles.size() > 0) {
                String[] arr = new String[pendingFiles.size()];
                pendingFiles.toArray(arr);
                String text = AppUtil.join(arr, "\n");
                FileUtils.writeText(text, oldTextPath);
            } else {
                FileUtils.deleteDirectory(oldTextPath);
            }
        }
    }

    void unzipFile(String zipPath, String targetDir) {
        try {
            // ZipExtractor receives the ignore names and a map that pairs the names comp.tif and
            // import.tif with resDir. The archive is deleted after extraction, and any failure
            // ends the process.
            Map<String, String> map = new HashMap<String, String>();
            map.put("comp.tif", resDir);
            map.put("import.tif", resDir);
            new ZipExtractor(zipPath, targetDir, config.ignoreNames, map);
            FileUtils.deleteDirectory(zipPath);
        } catch (Exception e) {
            logException("unzip error: ", e);
            System.exit(0);
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Mobile is checked first, so when both mobile and Wi-Fi are connected networkType is
            // 1 and the size confirmation appears.
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean mobileOk = mobileInfo != null && mobileInfo.isConnected();
            if (mobileOk) {
                networkType = 1;
                return true;
            }
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean wifiOk = wifiInfo != null && wifiInfo.isConnected();
            if (wifiOk) {
                networkType = 2;
                return true;
            }
        }
        networkType = 0;
        return false;
    }

    void startSpeedTimer() {
        // Only one timer runs. Its first tick fires at once and then every speedInterval, on the
        // Timer's own thread, not the UI thread.
        if (speedTimer == null) {
            speedTask = new TimerTask() {
                @Override
                public void run() {
                    updateNetSpeed();
                }
            };
            speedTimer = new Timer();
            speedTimer.schedule(speedTask, 0, speedInterval);
        }
    }

    /**
     * Removes the posted notification and drops both references, so showNotification would build a
     * new one.
     */
    void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(config.notificationId);
            notificationManager = null;
        }
        notificationBuilder = null;
    }

    /**
     * Cancels both the Timer and its task and clears them, so startSpeedTimer can create a fresh
     * one later.
     */
    void stopSpeedTimer() {
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
        if (speedTask != null) {
            speedTask.cancel();
            speedTask = null;
        }
    }

    void delayLaunch(long delay) {
        if (delay > 0) {
            // The Handler binds to the calling thread's looper; finishUpdate calls this on the UI
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(this::launchOrDefer, delay);
        } else {
            launchOrDefer();
        }
    }

    void showDownloadTips(int size) {
        // Up to 1024 bytes skips the dialog. Example: 5,242,880 bytes is formatted as "5 MB" and
        // substituted for ${num}. Declining or dismissing exits the app, and failing to show the
        // dialog starts the download anyway.
        if (size > 1024) {
            try {
                String sizeInfo = formatSize(size, new String[] { "KB", "MB", "GB" });
                String message = getString(ResourceHelper.StringRes.updateDescribe).replace("${num}", sizeInfo);
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(ResourceHelper.StringRes.sure, (i, w) -> startUpdate(i, w))
                        .setNegativeButton(ResourceHelper.StringRes.cancel, (i, w) -> exitAfterDialog(i, w)).setOnCancelListener((i) -> exitOnDismiss(i))
                        .show();
            } catch (Exception e) {
                logError("showDownloadTips error: ", e);
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the units run out, keeping the whole
     * part. Example: 5,242,880 → 5120 (first unit) → 5 (second unit). Below 1024 the raw double is
     * kept with firstUnit when given, e.g. 512.0 with "b/s" gives "512.0 b/s".
     */
    String formatSizeWithUnit(double size, String[] units, String firstUnit) {
        String sizeInfo = size + (firstUnit != null ? " " + firstUnit : "");
        if (size >= 1024) {
            for (String unit : units) {
                size /= 1024;
                sizeInfo = (long) size + " " + unit;
                if (size < 1024) {
                    break;
                }
            }
        }
        return sizeInfo;
    }

    String formatSize(double size, String[] units) {
        return formatSizeWithUnit(size, units, null);
    }

    private void startUpdate(DialogInterface i, int w) {
        startDownload();
    }

    private void exitAfterDialog(DialogInterface i, int w) {
        exitApp();
    }

    private void exitOnDismiss(DialogInterface i) {
        exitApp();
    }

    void notifyStatus(String type, String version) {
        if (statusListener != null) {
            statusListener.onResult(type, version);
        }
    }

    /**
     * State codes are set directly on a new JsRequest; code 5 is used by notifyProgress.
     */
    void notifyState(int flag) {
        if (progressListener != null) {
            JsRequest result = new JsRequest();
            result.type = flag;
            progressListener.handle(result);
        }
    }

    void notifyProgress() {
        // Sends type 5 with file counts and current-file bytes; it runs on the UI thread through
        // onDownloadProgress and onSizeProgress.
        if (progressListener != null) {
            JsRequest result = new JsRequest();
            result.type = 5;
            result.totalCount = totalCount;
            result.doneCount = doneCount;
            result.totalBytes = totalBytes;
            result.doneBytes = doneBytes;
            progressListener.handle(result);
        }
    }

    /**
     * Runs on the timer thread. Bytes since the previous tick are divided by the interval in
     * seconds. Example: 2,097,152 new bytes in 1 s gives "2 mb/s", shown as "2.00". Below 1024,
     * e.g. 500 bytes, gives "500.0 b/s", shown as "500.00".
     */
    void updateNetSpeed() {
        int downloaded = downloadedBytes;
        double size = downloaded - lastBytes;
        double bigSize = size / ((double) speedInterval / 1000);
        lastBytes = downloaded;
        String info = formatSizeWithUnit(bigSize, new String[] { "kb/s", "mb/s", "gb/s" }, "b/s");
        logInfo("updateNetSpeed: bigSize = " + info);
        String[] arr = info.split(" ");
        double num = Double.parseDouble(arr[0]);
        String unit = arr[1];
        // DecimalFormat uses the default locale, so the separator may be a comma, which
        // checkLowSpeed handles.
        DecimalFormat format = new DecimalFormat("0.00");
        String speed = format.format(num);
        checkLowSpeed(speed);
        String tips = " (" + speed + " " + unit + ") ";
        runOnUiThread(() -> setTipText(tips));
    }

    void checkLowSpeed(String info) {
        if (!netLowShown) {
            // Splits on "." or otherwise "," to read the integer and decimal parts. Only "0.00"
            // counts as stalled: each stalled tick adds 1000 ms, and 60 stalled ticks in a row
            // open the network dialog. Any nonzero speed resets the count.
            String[] arr = info.split(info.contains(".") ? "\\." : ",");
            int num = Integer.parseInt(arr[0]);
            int decimals = Integer.parseInt(arr[1]);
            boolean isLowSpeed = num == 0 && decimals == 0;
            if (isLowSpeed) {
                lowSpeedMillis += speedInterval;
                if (lowSpeedMillis >= lowSpeedThreshold) {
                    runOnUiThread(() -> showNetLowTips());
                }
            } else {
                lowSpeedMillis = 0;
            }
        }
    }

    void showNetLowTips() {
        // The dialog appears at most once per run and never when a launch is already deferred. It
        // stops the speed timer, and confirming or cancelling ends the process.
        if (!netLowShown && !launchPending) {
            netLowShown = true;
            stopSpeedTimer();
            try {
                new AlertDialog.Builder(this).setMessage(ResourceHelper.StringRes.netTips)
                        .setPositiveButton(ResourceHelper.StringRes.sure, (i, w) -> exitAfterLowNet(i, w)).setOnCancelListener((i) -> exitOnCancel(i))
                        .show();
            } catch (Exception e) {
                logError("showNetLowTips error: ", e);
            }
        }
    }

    private void exitAfterLowNet(DialogInterface i, int w) {
        exitApp();
    }

    private void exitOnCancel(DialogInterface i) {
        exitApp();
    }

    void notifyVersions() {
        // Reports the new client and config versions, either of which may be null when missing
        // from the manifest.
        notifyStatus("client", clientVer);
        JSONObject configJson = getVerJson("config", newVerJson, "mNewVerJson");
        String configVer = getVer("config", configJson, "newConfigJson");
        notifyStatus("config", configVer);
    }

    /**
     * Returns true only after opening the store dialog. That happens when the new manifest has an
     * app section whose version differs from the baseline, including when the baseline has none. A
     * null new version throws, is caught and returns false.
     */
    boolean checkAppVer() {
        JSONObject oldAppJson = getVerJson("app", oldVerJson, "mOldVerJson");
        String oldVer = getVer("app", oldAppJson, "oldAppJson");
        JSONObject newAppJson = getVerJson("app", newVerJson, "mNewVerJson");
        String newVer = getVer("app", newAppJson, "newAppJson");
        logInfo("checkAppVer newVer = " + newVer + " oldVer = " + oldVer);
        if (newAppJson != null) {
            try {
                if (!newVer.equals(oldVer)) {
                    String newUrl = newAppJson.getString("url");
                    logInfo("checkAppVer newUrl = " + newUrl);
                    showNewVerTips(newUrl);
                    return true;
                }
            } catch (Exception e) {
                logException("checkAppVer error: ", e);
            }
        }
        return false;
    }

    /**
     * Confirming or dismissing both open the URL and exit. If the dialog cannot be shown, this
     * happens at once.
     */
    void showNewVerTips(String verUrl) {
        logInfo("showNewVerTips verUrl = " + verUrl);
        try {
            new AlertDialog.Builder(this).setMessage(ResourceHelper.StringRes.verTips).setPositiveButton(ResourceHelper.StringRes.sure, (i, w) -> openUrlAndExit(verUrl, i, w))
                    .setOnCancelListener((i) -> openUrlOnCancel(verUrl, i)).show();
        } catch (Exception e) {
            logError("showNewVerTips error: ", e);
            openStoreAndExit(verUrl);
        }
    }

    private void openUrlAndExit(String verUrl, DialogInterface i, int w) {
        openStoreAndExit(verUrl);
    }

    private void openUrlOnCancel(String verUrl, DialogInterface i) {
        openStoreAndExit(verUrl);
    }

    void openStoreAndExit(String verUrl) {
        openStore(verUrl);
        exitApp();
    }

    @SuppressLint("QueryPermissionsNeeded")
    void openStore(String url) {
        if (url == null) {
            return;
        }
        String tempUrl = "https://play.google.com/store/apps/details/?id=";
        if (url.contains(tempUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String id = url.split("=")[1];
            intent.setData(Uri.parse("market://details/?id=" + id));
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.setPackage("com.android.vending");
                try {
                    startActivity(intent);
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        openUrl(url);
    }

    @SuppressLint("QueryPermissionsNeeded")
    void openUrl(String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT).show();
        }
    }

    public void showExitDialog() {
        try {
            // The cancel button has no listener, so it only dismisses; the confirm button ends the
            // process.
            new AlertDialog.Builder(this).setMessage(ResourceHelper.StringRes.exitTips).setPositiveButton(ResourceHelper.StringRes.sure, (i, w) -> onExitConfirm(i, w))
                    .setNegativeButton(ResourceHelper.StringRes.cancel, null).show();
        } catch (Exception e) {
            logError("endGame error: ", e);
        }
    }

    private void onExitConfirm(DialogInterface i, int w) {
        exitApp();
    }

    void startPendingActivity() {
        // The flag is cleared before launching, so a second resume cannot start the main activity
        // twice.
        if (launchPending) {
            launchPending = false;
            launchMain();
        }
    }

    /**
     * When the manifest has no progress section, the progress UI stays visible. When "hide" is
     * true, the bar is hidden and the title shows the manifest's tips text, or the default
     * resource when there is none.
     */
    void applyProgressConfig() {
        try {
            JSONObject progressJson = newVerJson.getJSONObject("progress");
            boolean hide = progressJson.getBoolean("hide");
            setProgressVisible(!hide);
            if (hide) {
                try {
                    String tips = progressJson.getString("tips");
                    setTitleText(tips);
                } catch (Exception e) {
                    setTitleRes(ResourceHelper.StringRes.updateProgressTips);
                }
            }
        } catch (Exception e) {
            setProgressVisible(true);
            logException("setAppUpdateVer get newAppJson error: ", e);
        }
    }

    void setProgressVisible(boolean flag) {
        if (progressLayout == null) {
            progressLayout = findViewById(ResourceHelper.IdRes.progressView);
        }
        // INVISIBLE keeps the layout's space. Showing the bar also posts the notification, while
        // hiding it leaves any existing notification untouched.
        progressLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        if (flag) {
            showNotification();
        }
    }

    void setStatusResource(int res) {
        if (statusView == null) {
            statusView = findViewById(ResourceHelper.IdRes.tips);
        }
        statusView.setText(res);
    }

    /**
     * Called from the worker thread. The fields are set there, the views are updated through
     * runOnUiThread, and the notification is updated on the calling thread.
     */
    void setDownloadProgress(int done, int count) {
        doneCount = done;
        totalCount = count;
        runOnUiThread(() -> onDownloadProgress(done, count));
        updateNotification();
    }

    private void onDownloadProgress(int done, int count) {
        setFirstProgress(done, count);
        setCountText(done, count);
        notifyProgress();
    }

    /**
     * Same split as setDownloadProgress but for the current file's bytes.
     */
    void onBytesProgress(int done, int size) {
        doneBytes = done;
        totalBytes = size;
        runOnUiThread(() -> onSizeProgress(done, size));
        updateNotification();
    }

    private void onSizeProgress(int done, int size) {
        setSecondProgress(done, size);
        setSizeText(done, size);
        notifyProgress();
    }

    void setFirstProgress(int done, int count) {
        if (firstProgressBar == null) {
            firstProgressBar = findViewById(ResourceHelper.IdRes.fileBar);
        }
        // A float percentage, e.g. 3 of 4 gives 75. A zero count makes NaN, which the int cast
        // turns into 0.
        int progress = (int) (((float) done / count) * 100);
        firstProgressBar.setProgress(progress);
    }

    void setSecondProgress(int done, int count) {
        if (secondProgressBar == null) {
            secondProgressBar = findViewById(ResourceHelper.IdRes.sizeBar);
        }
        int progress = (int) (((float) done / count) * 100);
        secondProgressBar.setProgress(progress);
    }

    void setCountText(int done, int count) {
        if (countView == null) {
            countView = findViewById(ResourceHelper.IdRes.fileNum);
        }
        String info = done + " / " + count;
        countView.setText(info);
    }

    void setSizeText(int done, int count) {
        if (sizeView == null) {
            sizeView = findViewById(ResourceHelper.IdRes.sizeNum);
        }
        String info = formatBytes(done) + " / " + formatBytes(count);
        sizeView.setText(info);
    }

    /**
     * Up to 1024 returns the plain number. Above, it reuses the speed units and keeps the part
     * before "/": 3,500,000 → 3417 → 3, giving "3mb".
     */
    String formatBytes(int value) {
        String sizeInfo = String.valueOf(value);
        if (value > 1024) {
            String[] arr = formatSizeWithUnit(value, new String[] { "kb/s", "mb/s", "gb/s" }, "kb/s").split(" ");
            sizeInfo = ((int) Double.parseDouble(arr[0])) + arr[1].split("/")[0];
        }
        return sizeInfo;
    }

    void setTipText(String text) {
        if (tipView == null) {
            tipView = findViewById(ResourceHelper.IdRes.speed);
        }
        tipView.setText(text);
    }

    void setTitleRes(int res) {
        if (titleView == null) {
            titleView = findViewById(ResourceHelper.IdRes.progressTips);
        }
        titleView.setText(res);
    }

    void setTitleText(String text) {
        if (titleView == null) {
            titleView = findViewById(ResourceHelper.IdRes.progressTips);
        }
        titleView.setText(text);
    }

    void showNotification() {
        // Notifications are used only when config.notificationId is positive. The builder is
        // created once, and on API 26+ it uses a high-importance channel named <package>.<tag>.
        if (config.notificationId > 0) {
            if (notificationManager == null) {
                notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationBuilder == null) {
                String channelId = getPackageName() + "." + tag;
                String channelName = getString(ResourceHelper.StringRes.updateNotificationChannelName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder = new android.app.Notification.Builder(this, channelId);
                } else {
                    notificationBuilder = new android.app.Notification.Builder(this);
                }
                if (config.notificationIcon > 0) {
                    notificationBuilder.setSmallIcon(config.notificationIcon);
                }
                // The notification is ongoing and not auto-cancelled, so it stays until
                // cancelNotification runs. Tapping it reopens this activity in a new task.
                notificationBuilder.setOngoing(true);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setWhen(System.currentTimeMillis());
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(this, UpdateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationManager.notify(config.notificationId, notificationBuilder.build());
            }
        }
    }

    void logException(String msg, Exception e) {
        // Uses the configured log tag, or "WtGame" when config is not set yet.
        String logTag = config != null ? config.logTag : "WtGame";
        Log.e(logTag, tag + ": " + msg, e);
    }

    void logMessage(String msg) {
        logException(msg, null);
    }

    void logInfo(String msg) {
        // Informational messages also go through logError and Logger.error, so they follow
        // Logger's rules rather than the platform Log.
        logError(msg, null);
    }

    void logError(String msg, Exception e) {
        String logTag = config != null ? config.logTag : "WtGame";
        Logger.error(logTag, tag + ": " + msg, e);
    }

    /**
     * Clears per-run counters and manifests and hides the progress UI before a new version check;
     * it is called only from startFlow.
     */
    void resetState() {
        lastBytes = 0;
        downloadedBytes = 0;
        networkType = 0;
        netLowShown = false;
        lowSpeedMillis = 0;
        pendingBytes = 0;
        pendingCount = 0;
        newVerJson = null;
        toUpdateJson = null;
        setProgressVisible(false);
    }

}
