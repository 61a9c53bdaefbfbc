/*
 * WebViewClient that serves game resources from local copies before going to the network.
 * resolveLocalUri maps each intercepted http(s) URL to a relative path under one of three
 * directory markers. interceptRequest then tries the APK assets, then the download directory, and
 * finally downloads the file with retries, returns it to the page and writes it back to disk on a
 * background thread. Local bytes pass through CipherHelper's decrypt-if-enabled step, and
 * downloads are encrypted the same way before saving, using the shared CipherHelper.keyCache. It
 * also sets the static jsSeen flag that gates GameWebView, notifies the FinishListener once, and
 * answers SSL errors with a dialog or an OkHttp check against a bundled certificate.
 */
package crypto.xxtea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.http.HttpUtil;
import app.util.FileUtils;
import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebClient extends WebViewClient {
    /**
     * Used for assets, UI-thread posting, dialogs and finishing the app; applyConfig must set it
     * before any request is handled.
     */
    Activity activity = null;
    FinishListener finishListener = null;

    /**
     * Asset name of a certificate to check against on SSL errors; when null, SSL errors go
     * straight to the confirmation dialog.
     */
    String certAssetPath = null;

    String downloadDir = null;

    /**
     * Directory substrings that mark servable paths, tested in the order local, game, script; they
     * are also used as regular-expression patterns in String.split.
     */
    String localDirMarker = null;
    String gameDirMarker = null;
    String scriptDirMarker = null;

    String gameUrl = null;

    /**
     * Both are matched with String.contains, so any substring counts. For example, with
     * ignoredFormats "json" the format "js" is also treated as ignored. Both must be non-null once
     * resolveLocalUri reaches the ignore check.
     */
    String ignoredFileNames = null;
    String ignoredFormats = null;

    /**
     * Applied to both the connect and the read timeout, in milliseconds, so each stage may take up
     * to 60 seconds.
     */
    int connectTimeout = 60000;

    boolean debugEnabled = false;
    /**
     * When false, interceptRequest returns at once, so resolveLocalUri never runs and it sets
     * neither jsSeen nor the finish notification.
     */
    boolean cacheEnabled = true;

    /**
     * Keeps the finish notification to one call per client.
     */
    boolean indexJsLoaded = false;

    /**
     * Callers run this on the UI thread, and only after checking that finishListener is non-null.
     */
    private void notifyFinish() {
        finishListener.onFinish();
    }

    /**
     * Cancels the pending load, finishes the Activity and then ends the process with status 0.
     */
    private void cancelAndExit(SslErrorHandler handler, DialogInterface dialog, int which) {
        handler.cancel();
        activity.finish();
        System.exit(0);
    }

    /**
     * Accepts a host when the default verifier does. Otherwise it compares the host,
     * case-insensitively, against each comma-separated part of the leaf certificate's subject
     * name. For example, a subject of "CN=example.org,O=Org" yields "CN=example.org", which
     * matches the host "example.org". Only an exact CN match counts.
     */
    private boolean verifyHostname(String hostname, SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return true;
        }

        try {
            X509Certificate[] certificates = (X509Certificate[]) session.getPeerCertificates();

            if (certificates != null && certificates.length > 0 && hostname != null) {
                String[] nameSets = certificates[0].getSubjectX500Principal().getName().split(",");

                for (String nameSet : nameSets) {
                    if (nameSet.trim().equalsIgnoreCase("CN=" + hostname)) {
                        return true;
                    }
                }
            }
        }
        catch (SSLPeerUnverifiedException e) {
            logWarning("setCertificates hostnameVerifier error: ", e);
        }

        return false;
    }

    /**
     * Must run on the UI thread; postSslDialog arranges this. Both buttons cancel the handler, and
     * "cancel" also exits the app.
     */
    private void showSslDialog(SslErrorHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("ssl error,continue?");
        builder.setPositiveButton("sure", (dialogInterface, i) -> continueWithoutResource(handler, dialogInterface, i));
        builder.setNegativeButton("cancel", (dialogInterface, i) -> cancelAndExit(handler, dialogInterface, i));
        builder.create().show();
    }

    // Continues the game without what failed the certificate check: the request is cancelled.
    private static void continueWithoutResource(SslErrorHandler handler, DialogInterface dialog, int which) {
        handler.cancel();
    }

    /**
     * Runs on a background thread. Encrypting before writing keeps cached files in the same form
     * that loadLocalResponse decrypts.
     */
    private static void writeEncryptedFile(byte[] data, int[] keyCache, String downloadPath) {
        byte[] cacheData = CipherHelper.encryptIfEnabled(data, keyCache);
        FileUtils.writeBytes(cacheData, downloadPath);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse loadLocalResponse(InputStream ins, String path, String mimeType) throws IOException {
        WebResourceResponse response = null;
        byte[] data = FileUtils.readAllBytes(ins);

        if (data != null) {
            byte[] originData = CipherHelper.decryptIfEnabled(data, CipherHelper.keyCache);

            if (originData != null) {
                response = buildResponse(originData, mimeType);
            }
        }
        else {
            logInfo("本地文件读取失败: path = " + path);
        }

        return response;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse buildResponse(byte[] data, String mimeType) {
        WebResourceResponse response = null;

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

            // 保留跨域访问权限
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Access-Control-Allow-Origin", "*");

            response = new WebResourceResponse(mimeType, "UTF-8", 200,
                                               "OK (from disk cache)", headerMap, inputStream);
        }
        catch (Exception e) {
            logWarning("转换WebResourceResponse失败: ", e);
        }

        return response;
    }

    /**
     * Builds an empty PKCS12 keystore from the "BC" provider and adds each certificate under the
     * aliases "0", "1" and so on. It then installs a TLS socket factory whose trust managers trust
     * only those entries. On any exception the builder keeps its default SSL setup, but the custom
     * hostname verifier is installed in every case.
     */
    OkHttpClient.Builder setCertificates(OkHttpClient.Builder builder, InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

            // Loading with null initialises an empty keystore, which is required before entries
            // can be added.
            keyStore.load(null);

            int index = 0;

            for (InputStream certificate : certificates) {
                String name = Integer.toString(index++);
                Certificate cert = certificateFactory.generateCertificate(certificate);

                keyStore.setCertificateEntry(name, cert);

                // Each stream is closed once it has been parsed; close failures are ignored.
                if (certificate != null) {
                    try {
                        certificate.close();
                    }
                    catch (Exception e) {
                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(keyStore);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            sslContext.init(null, trustManagers, new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The first trust manager from the default factory is used as the X509 manager that
            // OkHttp needs alongside the socket factory.
            X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];

            if (x509TrustManager != null) {
                builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            }
        }
        catch (Exception e) {
            logWarning("setCertificates error", e);
        }

        builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));

        return builder;
    }

    /**
     * Does nothing when activity is null; otherwise the dialog is built on the UI thread.
     */
    void postSslDialog(SslErrorHandler handler) {
        if (activity != null) {
            activity.runOnUiThread(() -> showSslDialog(handler));
        }
    }

    /**
     * With a bundled certificate, it requests the WebView's current page URL through OkHttp and
     * leaves the decision on the handler to CertificateCallback. If the asset cannot be opened, a
     * plain builder with the system trust settings is used instead.
     */
    void handleSslError(SslErrorHandler handler, WebView webView) {
        if (certAssetPath == null) {
            postSslDialog(handler);
        }
        else {
            OkHttpClient.Builder builder;

            try {
                InputStream certificate = activity.getAssets().open(certAssetPath);
                builder = setCertificates(new OkHttpClient.Builder(), certificate);
            }
            catch (Exception e) {
                builder = new OkHttpClient.Builder();
            }

            Request request = new Request.Builder()
                    .url(webView.getUrl())
                    .build();
            builder.build().newCall(request)
                   .enqueue(new CertificateCallback(this, handler));
        }
    }

    /**
     * WebBootstrap.start calls this before attaching the client; most request handling reads these
     * fields.
     */
    void applyConfig(LaunchConfig config, String downloadDir) {
        this.debugEnabled = config.debugEnabled;
        this.cacheEnabled = config.cacheEnabled;

        this.activity = config.activity;
        this.finishListener = config.finishListener;

        this.certAssetPath = config.certAssetPath;
        this.downloadDir = downloadDir;

        this.localDirMarker = config.localDirMarker;
        this.gameDirMarker = config.gameDirMarker;
        this.scriptDirMarker = config.scriptDirMarker;

        this.gameUrl = config.gameUrl;

        this.ignoredFileNames = config.ignoredFileNames;
        this.ignoredFormats = config.ignoredFormats;
    }

    void logInfo(String msg) {
        logWarning(msg, null);
    }

    /**
     * Prints only when debugging is enabled, and briefly forces Logger.enabled on for that one
     * call.
     */
    void logWarning(String msg, Exception e) {
        if (debugEnabled) {
            boolean logEnabled = Logger.enabled;

            Logger.enabled = debugEnabled;
            Logger.error("WtGame", "WtWebClient: " + msg, e);
            Logger.enabled = logEnabled;
        }
    }

    /**
     * Starts a new thread for each saved file, so the response can go back to the page without
     * waiting for the disk write.
     */
    void saveCacheAsync(byte[] data, int[] cipherKey, String downloadPath) {
        new Thread(() -> writeEncryptedFile(data, cipherKey, downloadPath)).start();
    }

    /**
     * Returns the full body or null. A known Content-Length is read into an array of that size,
     * and a short read is rejected. For example, a declared size of 3000 with only 2048 bytes
     * received gives null, which makes interceptRequest retry. A length of 0 or less (unknown) is
     * streamed to downloadPath, read back, and the file deleted.
     */
    byte[] downloadFile(String url, String downloadPath) {
        byte[] data = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            URLConnection connection = new URL(url).openConnection();

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(connectTimeout);
            connection.setUseCaches(false);
            connection.connect();

            inputStream = connection.getInputStream();

            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                byte[] fileData;
                int readCount = 0;
                int dataLength = 0;
                int fileSize = connection.getContentLength();

                logInfo("下载文件: fileSize = " + fileSize + "    url = " + url);

                if (fileSize > 0) {
                    logInfo("下载文件: 下载到内存");

                    fileData = new byte[fileSize];

                    while ((readCount = inputStream.read(buffer)) != -1) {
                        // If the body is longer than declared, arraycopy throws and the catch
                        // leaves data null.
                        System.arraycopy(buffer, 0, fileData, dataLength, readCount);
                        dataLength += readCount;
                    }

                    if (dataLength < fileSize) {
                        fileData = null;
                    }
                }
                else {
                    logInfo("下载文件: 下载到文件");

                    outputStream = new FileOutputStream(downloadPath);

                    while ((readCount = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readCount);
                        dataLength += readCount;
                    }

                    // The plain temporary file is removed after reading; saveCacheAsync later
                    // writes the encrypted copy to the same path.
                    fileData = FileUtils.readBytes(downloadPath);

                    FileUtils.deleteDirectory(downloadPath);
                }

                logInfo("下载文件: dataLength = " + dataLength + "    url = " + url);

                // Only a completed download is handed back
                data = fileData;
            }
        }
        catch (Exception e) {
            logWarning("下载文件 下载错误: url = " + url, e);
        }

        // Both streams are closed whether the download succeeded or not.
        try {
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (Exception e) {
            logWarning("下载文件 关闭错误: url = " + url, e);
        }

        return data;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse loadAssetResponse(String path, String mimeType) {
        WebResourceResponse response = null;
        String assetPath = path;

        if (path.substring(0, 1).equals(File.separator)) { // ex. "/index.js"
            assetPath = path.substring(1);
        }

        InputStream ins = null;

        try {
            ins = activity.getResources().getAssets().open(assetPath);
            response = loadLocalResponse(ins, assetPath, mimeType);
        }
        catch (Exception e) {
            logWarning("没有本地文件: " + path, e);
        }

        if (ins != null) {
            try {
                ins.close();
            }
            catch (Exception e) {
            }
        }

        return response;
    }

    /**
     * Maps a URL to a local relative path, or returns null when the URL should go to the network.
     * Returning null covers URLs with "=", non-http(s) schemes, missing parts, ignored formats,
     * and directories containing no marker. The jsSeen flag and the finish notification are
     * handled before the ignore filter, so they fire even for files that are not served locally.
     */
    String resolveLocalUri(String url) {
        String localUri = null;

        // Any URL containing "=" anywhere is left to the network.
        if (url.contains("=")) {
            return null;
        }

        Map<String, String> info = HttpUtil.parseUrl(url).get("info");

        if (info == null) {
            return null;
        }

        String scheme = info.get("scheme");

        if (scheme == null) {
            return null;
        }

        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }

        String format = info.get("format");

        if (format == null) {
            return null;
        }

        String fullname = info.get("fullname");

        if (fullname == null) {
            return null;
        }

        if (!jsSeen && format.equals("js")) {
            jsSeen = true;
        }

        String directory = info.get("directory");

        if (directory == null) {
            return null;
        }

        // The notification is posted to the UI thread because this runs from
        // shouldInterceptRequest, which WebView calls off the UI thread.
        if (finishListener != null && !indexJsLoaded &&
            directory.contains(gameDirMarker) && fullname.equals("index.js")) {
            indexJsLoaded = true;
            activity.runOnUiThread(() -> notifyFinish());
        }

        // Formats in ignoredFormats are not served locally unless the file name is listed in ignoredFileNames
        if (!ignoredFileNames.contains(fullname) && ignoredFormats.contains(format)) {
            return null;
        }

        // Keeps the text after the first marker. For example, with marker "res", directory
        // "/cdn/res/img" and file "a.png", the split gives "/img" and the result is
        // "/res/img/a.png".
        if (directory.contains(localDirMarker)) {
            String[] sets = directory.split(localDirMarker);

            localUri = File.separator + localDirMarker + sets[1] + File.separator + fullname;
        }
        else if (directory.contains(gameDirMarker)) {
            String[] sets = directory.split(gameDirMarker);

            localUri = File.separator + gameDirMarker + sets[1] + File.separator + fullname;
        }
        else if (directory.contains(scriptDirMarker)) {
            String[] sets = directory.split(scriptDirMarker);

            localUri = File.separator + scriptDirMarker + sets[1] + File.separator + fullname;
        }

        return localUri;
    }

    // Set once a script has been requested; GameWebView evaluates JavaScript only after that
    static boolean jsSeen = false;

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String localUrl = request.getUrl().toString();

        // A failure of the game page itself reloads it at once, with no delay or limit on reloads.
        if (localUrl.equals(gameUrl)) {
            view.loadUrl(gameUrl);
        }

        // Errors from this logging endpoint go to the default handling; all others are only
        // logged.
        if (localUrl.contains("module=Log&func=Rec&type=Point")) {
            super.onReceivedError(view, request, error);
        }
        else {
            logInfo("加载错误: errorCode = " + error.getErrorCode() + "    description = " + error.getDescription().toString() + "    url = " + localUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        logInfo("ssl错误: error = " + error.toString());

        handleSslError(handler, view);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse loadDownloadedResponse(String path, String mimeType) {
        WebResourceResponse response = null;
        InputStream ins = null;

        try {
            ins = new FileInputStream(path);
            response = loadLocalResponse(ins, path, mimeType);
        }
        catch (Exception e) {
            logInfo("没有下载文件: " + path);
        }

        if (ins != null) {
            try {
                ins.close();
            }
            catch (Exception e) {
            }
        }

        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response;
        String urlString = request.getUrl().toString();

        // Requests to the logging endpoint are not logged.
        if (!urlString.contains("module=Log&func=Rec&type=Point")) {
            logInfo("请求url: url = " + request.getUrl().toString());
        }

        response = interceptRequest(urlString);

        if (response == null) {
            response = super.shouldInterceptRequest(view, request);
        }

        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        gameUrl = request.getUrl().toString();
        view.loadUrl(gameUrl);
        logInfo("加载: mGameUrl = " + gameUrl);

        return true;
    }

    /**
     * Parent directories are created when the file is absent, so later writes have somewhere to
     * go. For example, downloadDir plus "/res/img/a.png" creates downloadDir + "/res/img".
     */
    String getDownloadPath(String localUri) {
        String downloadPath = downloadDir + localUri;

        logInfo("getDownloadPath fullPath = " + downloadPath);

        if (!FileUtils.exists(downloadPath)) {
            int index = downloadPath.lastIndexOf(File.separator);

            if (index > -1) {
                String path = downloadPath.substring(0, index);

                if (!FileUtils.mkdirs(path)) {
                    logInfo("getDownloadPath error: fullPath = " + downloadPath);
                }
            }
        }

        return downloadPath;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    WebResourceResponse interceptRequest(String url) {
        if (!cacheEnabled) {
            return null;
        }

        WebResourceResponse response = null;
        String localUri = resolveLocalUri(url);

        if (localUri != null) {
            logInfo("请求: uri = " + localUri);

            // The MIME type comes from the URL's extension and may be null when the extension is
            // unknown.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            response = loadAssetResponse(localUri, mimeType);
            logInfo("获取本地响应: response is " + (response != null) + "    mimeType = " + mimeType + "    localPath = assets" + localUri);

            if (response == null) {
                String downloadPath = getDownloadPath(localUri);
                response = loadDownloadedResponse(downloadPath, mimeType);
                logInfo("获取下载响应: response is " + (response != null) + "    mimeType = " + mimeType + "    downloadPath = " + downloadPath);

                if (response == null) {
                    byte[] data = downloadFile(url, downloadPath);
                    // This allows one initial attempt plus up to 50 retries: reloadCount goes from
                    // 1 to 51, for 51 downloads in total, with no pause between them. If every
                    // attempt fails, response stays null.
                    int reloadCount = 1;
                    int tryMaxCount = 50;

                    while (data == null && reloadCount <= tryMaxCount) {
                        reloadCount++;
                        data = downloadFile(url, downloadPath);
                    }

                    if (data != null) {
                        response = buildResponse(data, mimeType);

                        logInfo("下载完成: response = " + (response != null) + "    mimeType = " + mimeType + "    downloadPath = " + downloadPath);
                        // The file is saved encrypted with the current key at downloadPath, so the
                        // next request for it is served by loadDownloadedResponse.
                        saveCacheAsync(data, CipherHelper.keyCache, downloadPath);
                    }
                }
            }
        }

        return response;
    }
}
