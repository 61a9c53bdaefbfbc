/*
 * Sends HTTP requests through OkHttp and splits URL strings into maps. Every get, post, text and
 * JSON helper ends in sendPost, which builds a fresh client for each attempt and may load a
 * certificate from the activity's assets. It then enqueues the call asynchronously and retries
 * failures up to maxRetries times. Text helpers wrap the callback to read the body as a string,
 * and JSON helpers wrap that again to parse it. The timeout, retry limit, activity and certificate
 * asset are static state shared by all requests, and the certificate is used only after
 * setActivity and setCertAsset have filled it.
 */
package app.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 基于okhttp3的网络访问工具
 */
public class HttpUtil {
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    private static String certAsset;
    /**
     * Compared against the attempt count, which starts at 1: with 10, a failing request is tried
     * 11 times before the callback gets null.
     */
    private static int maxRetries = 10;
    /**
     * Seconds, shared by all requests; sendPost reads it for the new client and then sets it back
     * to 10.
     */
    private static long timeout = 10;

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void setCertAsset(String asset) {
        certAsset = asset;
    }

    public static void setMaxRetries(int count) {
        maxRetries = count;
    }

    public static void setTimeout(long seconds) {
        timeout = seconds;
    }

    private static void logError(String error, Exception e) {
        Log.e("WtGame", "OKHttp " + error, e);
    }

    private static void logInfo(String content) {
        logError(content, null);
    }

    /**
     * Builds a key store from the given certificate streams and has the builder trust only those,
     * through the first trust manager the factory returns. Any exception is logged and leaves the
     * builder's default socket factory, but the hostname verifier below is still installed.
     */
    private static OkHttpClient.Builder trustCertificates(OkHttpClient.Builder builder, InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // load(null) creates an empty store for the certificates to be added to.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are the positions "0", "1", … in the order the streams are given; each
                // stream is closed once parsed.
                String certificateAlias = Integer.toString(index++);

                Certificate cert = certificateFactory.generateCertificate(certificate);
                keyStore.setCertificateEntry(certificateAlias, cert);

                try {
                    if (certificate != null)
                        certificate.close();
                } catch (Exception e) {
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            if (trustManager != null) {
                builder.sslSocketFactory(socketFactory, trustManager);
            }
        } catch (Exception e) {
            logError("setCertificates error", e);
        }

        // The verifier is installed even when loading the certificates failed: it accepts what the
        // platform's verifier accepts (subject alternative names), or a server certificate whose
        // CN equals, ignoring case, both the requested host and the peer host.
        builder.hostnameVerifier((hostname, session) -> {
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) return true;
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                String[] authorities = cert.getSubjectX500Principal().getName().split(",");
                for (String authority : authorities) {
                    String entry = authority.trim();
                    if (!entry.startsWith("CN=")) continue;
                    String commonName = entry.substring(3).trim();
                    if (!commonName.equalsIgnoreCase(hostname)) continue;
                    if (!commonName.equalsIgnoreCase(session.getPeerHost())) continue;
                    return true;
                }
            } catch (SSLPeerUnverifiedException e) {
                logError("setCertificates hostnameVerifier error: ", e);
            }
            return false;
        });

        return builder;
    }

    public static String addParam(String url, String key, String value) {
        return addParamWithEncoding(url, key, value, true);
    }

    public static String addParamWithEncoding(String url, String key, String value, boolean encode) {
        if (url.contains("http://") || url.contains("https://")) {
            url += url.contains("?") ? "&" : "?";
            if (encode) {
                try {
                    url += (key + "=" + URLEncoder.encode(value, "utf-8"));
                } catch (Exception e) {
                    // If encoding throws, the raw value is appended instead of dropping the
                    // parameter.
                    url += (key + "=" + value);
                }
            } else {
                url += (key + "=" + value);
            }
        } else {
            logInfo("url addParam error: url = " + url);
        }
        return url;
    }

    /**
     * Parameters are appended in the map's iteration order, each encoded.
     */
    public static String addParams(String url, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet())
            url = addParamWithEncoding(url, entry.getKey(), entry.getValue(), true);
        return url;
    }

    public static String addJsonParams(String url, JSONObject params) {
        try {
            // The first key whose value can't be read as a string stops the loop; the parameters
            // already added are kept.
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                url = addParam(url, key, params.getString(key));
            }
        } catch (Exception ex) {
            logError("url addParams error: url = " + url, ex);
        }
        return url;
    }

    public static void getFireAndForget(String url) {
        getNoCallback(url);
    }

    public static void getFireAndForgetWithTimeout(String url, long timeoutSeconds) {
        getNoCallbackWithTimeout(url, timeoutSeconds);
    }

    public static void getTimed(String url, long timeoutSeconds, ResponseCallback callback) {
        getWithTimeout(url, timeoutSeconds, callback);
    }

    public static void getWithCallback(String url, ResponseCallback callback) {
        // A null body makes this a plain GET, like get.
        post(url, null, callback);
    }

    public static void getJsonWithTimeout(String url, long timeoutSeconds, final JsonCallback callback) {
        // Chain: text reading wraps the JSON parsing, and getWithTimeout and postWithTimeout lead
        // to sendPost with no body.
        getTextWithTimeout(url, timeoutSeconds, text -> handleJsonResponse("getJson", text, url, callback));
    }

    public static void getJson(String url, JsonCallback callback) {
        getJsonWithTimeout(url, HttpUtil.timeout, callback);
    }

    public static void getTextWithTimeout(String url, long timeoutSeconds, final TextCallback callback) {
        getWithTimeout(url, timeoutSeconds, response -> handleTextResponse("getText", response, url, callback));
    }

    public static void getText(String url, TextCallback callback) {
        getTextWithTimeout(url, HttpUtil.timeout, callback);
    }

    /**
     * 不等待回应的GET请求，发送之后就不管了。
     */
    public static void getNoCallback(String url) {
        post(url, null, null);
    }

    /**
     * 不等待回应的GET请求，发送之后就不管了。
     */
    public static void getNoCallbackWithTimeout(String url, long timeoutSeconds) {
        postNoCallbackWithTimeout(url, null, timeoutSeconds);
    }

    /**
     * GET请求。
     * <p>
     * {@link ResponseCallback#onResponse} body()将获得服务器返回字节流。
     */
    public static void getWithTimeout(String url, long timeoutSeconds, ResponseCallback callback) {
        postWithTimeout(url, null, timeoutSeconds, callback);
    }

    /**
     * GET请求。
     * <p>
     * {@link ResponseCallback#onResponse} body()将获得服务器返回字节流。
     */
    public static void get(String url, ResponseCallback callback) {
        post(url, null, callback);
    }

    public static void postBytesNoCallback(String url, byte[] data) {
        postNoCallback(url, data);
    }

    /**
     * 发送字节请求，不等待回应
     */
    public static void postNoCallback(String url, byte[] data) {
        post(url, data, null);
    }

    public static void postBytesNoCallbackWithTimeout(String url, byte[] data, long timeoutSeconds) {
        postNoCallbackWithTimeout(url, data, timeoutSeconds);
    }

    /**
     * 发送字节请求，不等待回应
     */
    public static void postNoCallbackWithTimeout(String url, byte[] data, long timeoutSeconds) {
        postWithTimeout(url, data, timeoutSeconds, null);
    }

    public static void postBytesWithTimeout(String url, byte[] data, long timeoutSeconds, ResponseCallback callback) {
        postWithTimeout(url, data, timeoutSeconds, callback);
    }

    /**
     * 发送字节请求。
     * <p>
     * {@link ResponseCallback#onResponse} body()将获得服务器返回字节流。
     */
    public static void postWithTimeout(String url, byte[] data, long timeoutSeconds, ResponseCallback callback) {
        // The shared static field is the only way the timeout reaches the client; sendPost reads
        // it next.
        setTimeout(timeoutSeconds);
        post(url, data, callback);
    }

    public static void postBytes(String url, byte[] data, ResponseCallback callback) {
        post(url, data, callback);
    }

    /**
     * 发送字节请求。
     * <p>
     * onResponse body()将获得服务器返回字节流。
     */
    public static void post(String url, byte[] data, ResponseCallback callback) {
        sendPost(url, data, 1, callback);
    }

    /**
     * count is the attempt number, starting at 1 from post. Each attempt, retries included, builds
     * a new client with the shared timeout.
     */
    public static void sendPost(String url, byte[] data, int count, final ResponseCallback callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(HttpUtil.timeout, TimeUnit.SECONDS);
        builder.readTimeout(HttpUtil.timeout, TimeUnit.SECONDS);
        builder.writeTimeout(HttpUtil.timeout, TimeUnit.SECONDS);
        // Reset after the three reads above, so a timeout passed to a *WithTimeout helper applies
        // to one client build.
        setTimeout(10);

        try {
            // Any failure here, such as no activity set yet or a missing asset, is caught and
            // leaves the platform's trust in place.
            InputStream certificate = activity.getAssets().open(certAsset);
            trustCertificates(builder, certificate);
        } catch (Exception ex) {
            // without the bundled certificate the platform's default trust is kept
        }

        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // Without data the request builder stays a GET; with data it becomes a POST of the bytes
        // as application/msgpack.
        if (data != null) {
            logInfo("send post data = " + Arrays.toString(data));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/msgpack"), data);
            requestBuilder.post(requestBody);
        }

        // enqueue returns at once; both callbacks run later on an OkHttp thread.
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Example with maxRetries 10: failures at counts 1 to 10 each resend, and only the
                // failure at count 11 reaches the callback as null.
                if (count <= maxRetries) sendPost(url, data, count + 1, callback);
                else {
                    logError("send error: url = " + url, e);
                    if (callback != null) callback.onResponse(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Called on OkHttp's worker thread for every HTTP status, not only success; the
                // callback owns closing the response, which is closed here when there is none.
                if (callback != null) callback.onResponse(response);
                else response.close();
            }
        });
    }

    public static void postJsonWithTimeout(String url, byte[] data, long timeoutSeconds, final JsonCallback callback) {
        postTextWithTimeout(url, data, timeoutSeconds, text -> handleJsonResponse("postJson", text, url, callback));
    }

    public static void postJson(String url, byte[] data, JsonCallback callback) {
        postJsonWithTimeout(url, data, timeout, callback);
    }

    public static void postTextWithTimeout(String url, byte[] data, long timeoutSeconds, final TextCallback callback) {
        postWithTimeout(url, data, timeoutSeconds, response -> handleTextResponse("postText", response, url, callback));
    }

    public static void postText(String url, byte[] data, TextCallback callback) {
        postTextWithTimeout(url, data, timeout, callback);
    }

    /**
     * The text fallback for a null or unreadable body is itself valid JSON, so in that case the
     * callback gets an object whose result is false. Only text that fails to parse gives null.
     */
    private static void handleJsonResponse(String method, String body, String url, JsonCallback callback) {
        if (callback != null) {
            try {
                callback.onJson(new JSONObject(body));
            } catch (Exception e) {
                logError(method + " error: url = " + url, e);
                callback.onJson(null);
            }
        }
    }

    /**
     * body.string() reads the whole body and closes it. A null response, which sendPost passes
     * after the last retry, takes the fallback branch.
     */
    private static void handleTextResponse(String method, Response response, String url, TextCallback callback) {
        if (callback != null) {
            try {
                ResponseBody body = response != null ? response.body() : null;
                if (body != null)
                    callback.onText(body.string());
                else {
                    logInfo(method + " error: url = " + url);
                    callback.onText("{\"result\":false,\"msg\":\"to text error!\"}");
                }
            } catch (Exception e) {
                logError(method + " error: url = " + url, e);
                callback.onText("{\"result\":false,\"msg\":\"to text error!\"}");
            }
        }
    }

    public static Map<String, Map<String, String>> parseUrl(String url) {
        Map<String, Map<String, String>> maps = new HashMap<>();
        Map<String, String> infoMap = new HashMap<>();

        // Only the text between the first and second "?" is parsed as query later.
        String[] params = url.split("[?]");
        String path = params[0];

        String suf = File.separator;
        // Only one trailing separator is removed, so "/a/b/" is treated like "/a/b".
        if (path.endsWith(suf)) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf(suf);
        // The host of "scheme://host" is not a file name.
        int schemeEnd = path.indexOf("://");
        if (index >= 0 && (schemeEnd < 0 || index > schemeEnd + 2)) {
            String name = path.substring(index + 1);
            if (name.contains(".")) {
                infoMap.put("fullname", name);
                // Only the first two dot-separated parts are kept: "a.b.zip" gives filename "a"
                // and format "b", while fullname stays "a.b.zip".
                String[] names = name.split("\\.");
                infoMap.put("filename", names[0]);
                infoMap.put("format", names[1]);
                path = path.substring(0, index);
            }
        }
        // Recorded before the scheme is stripped, so "path" keeps the scheme; DownloadTask uses it
        // as the save directory.
        infoMap.put("path", path);

        boolean hasScheme = false;
        if (path.contains(":///")) {
            String[] schemeParts = path.split(":///");
            infoMap.put("scheme", schemeParts[0]);
            path = schemeParts[1];
            hasScheme = true;
        } else if (path.contains("://")) {
            String[] schemeParts = path.split("://");
            infoMap.put("scheme", schemeParts[0]);
            path = schemeParts[1];
            hasScheme = true;
        }

        if (hasScheme) {
            // The first separator after the scheme splits the host part from the directory;
            // without one, the whole remainder is the host.
            int separatorIndex = path.indexOf(suf);
            if (separatorIndex > -1) {
                String newPath = path.substring(0, separatorIndex);
                infoMap.put("directory", path.substring(separatorIndex + 1));
                path = newPath;
            }
            // "host:8080" splits into host and port.
            if (path.contains(":")) {
                String[] pathArr = path.split(":");
                try {
                    path = pathArr[0];
                } catch (Exception ignored) {
                }
                try {
                    infoMap.put("port", pathArr[1]);
                } catch (Exception ignored) {
                }
            }
            infoMap.put("host", path);
        } else {
            // Without a scheme, the whole remaining path is stored as the directory.
            infoMap.put("directory", path);
        }
        maps.put("info", infoMap);

        // With no "?", or a pair without "=", the exception skips this block and the result has no
        // "param" entry at all. In "a=b=c" the value is "b".
        try {
            Map<String, String> paramMap = new HashMap<>();
            String[] paramArr = params[1].split("&");
            for (String p : paramArr) {
                String[] arr = p.split("=");
                paramMap.put(arr[0], arr[1]);
            }
            maps.put("param", paramMap);
        } catch (Exception ignored) {

        }

        return maps;
    }
}
