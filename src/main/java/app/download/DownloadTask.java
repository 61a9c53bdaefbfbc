/*
 * Downloads one URL into a file in a target directory, resumes a partial download, and reports
 * through an optional DownloadListener. When setup accepts the input, a constructor calls start on
 * the calling thread, so the whole transfer runs before construction returns; when setup rejects
 * it, the listener is never called. start derives a temp path and a final path from the URL and
 * the directory through HttpUtil.parseUrl. It then measures what the temp file already holds, asks
 * the server for the length, and calls transfer to append the rest. complete moves the temp file
 * onto the final path and tells the listener the outcome.
 */
package app.download;

import android.util.Log;

import app.http.HttpUtil;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class DownloadTask {
    String logPrefix = "Download";
    String tempSuffix = "wttemp";
    /**
     * Fallback total length, used when the server reports no positive length; -1 until a
     * DownloadConfig supplies a value.
     */
    int expectedSize = -1;
    /**
     * Milliseconds, as URLConnection timeouts take them; setup replaces it only with a positive
     * value.
     */
    int timeout = 10 * 1000;
    String url = null;
    String dir = null;
    String fileName = null;
    DownloadListener listener = null;
    String tempPath = null;
    String savePath = null;

    public DownloadTask(String url, String dir) {
        this(url, dir, null, 0, null);
    }

    public DownloadTask(String url, String dir, int timeout) {
        this(url, dir, null, timeout, null);
    }

    public DownloadTask(String url, String dir, String fileName) {
        this(url, dir, fileName, 0, null);
    }

    public DownloadTask(String url, String dir, DownloadListener listener) {
        this(url, dir, null, 0, listener);
    }

    public DownloadTask(String url, String dir, int timeout, DownloadListener listener) {
        this(url, dir, null, timeout, listener);
    }

    public DownloadTask(String url, String dir, String fileName, DownloadListener listener) {
        this(url, dir, fileName, 0, listener);
    }

    /**
     * Every other constructor delegates here with null name, timeout 0 or null listener; timeout 0
     * keeps the 10 second default.
     */
    public DownloadTask(String url, String dir, String fileName, int timeout, DownloadListener listener) {
        boolean ready = setup(url, dir, fileName, timeout, listener);
        if (ready) start();
    }

    public DownloadTask(DownloadConfig config, DownloadListener listener) {
        boolean ready = setup(config.url, config.dir, config.fileName, config.timeout, listener);
        if (ready) {
            // Set before start because start falls back to expectedSize when the server's length
            // is not positive.
            expectedSize = config.expectedSize;
            start();
        }
    }

    /**
     * Appends to path from byte offset start; a Range header is sent when start or end is
     * positive. Returns true unless an exception was thrown, the listener cancelled or the stream
     * ended before the length the server declared.
     */
    boolean transfer(int start, int end, String path) {
        boolean complete = false;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            URLConnection uc = new URL(url).openConnection();
            if (start > 0 || end > 0) {
                String range = "bytes=" + start + "-" + (end > 0 ? end : "");
                uc.setRequestProperty("Range", range);
            }
            uc.setConnectTimeout(timeout);
            uc.setReadTimeout(timeout);
            uc.setUseCaches(false);
            uc.connect();

            // A missing end only serves as a progress denominator: with start 0 and no length, the
            // first report is (0, 0, 500).
            if (end <= 0) end = 500;
            if (listener != null) listener.onProgress(0, start, end);

            is = uc.getInputStream();
            fos = new FileOutputStream(path, true);
            /**
             * 读到流的末尾时，返回-1
             */
            int total = start;
            int len;
            boolean cancelled = false;
            byte[] buff = new byte[1024];
            if (is != null) {
                // Cancellation is checked after a chunk is read and before it is written, so that
                // chunk is dropped. The temp file keeps what was written, so the next start
                // resumes from there.
                while ((len = is.read(buff)) != -1) {
                    if (listener != null && listener.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    total += len;
                    fos.write(buff, 0, len);
                    // needed never drops below total. With end 500 and 800 bytes received, the
                    // report is (len, 800, 800).
                    if (listener != null) listener.onProgress(len, total, Math.max(total, end));
                }
            }
            // A stream that ends before the declared length is not complete.
            complete = !cancelled && (uc.getContentLength() < 0 || total - start >= uc.getContentLength());
        } catch (Exception e) {
            logError("download error: ", e);
        }

        // Closing runs after the try, so both streams are closed whether the transfer succeeded or
        // threw.
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception ex) {
                logError("download fos error: ", ex);
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception exx) {
                logError("download is error: ", exx);
            }
        }

        return complete;
    }

    /**
     * On success, whatever sits at savePath, file or directory, is removed before the temp file is
     * renamed into place. On failure the temp file stays, so its bytes count as already downloaded
     * next time.
     */
    void complete(boolean ok) {
        if (ok) {
            FileUtils.deleteDirectory(savePath);
            FileUtils.renameFile(tempPath, savePath);
        }
        if (listener != null) {
            if (ok) listener.onFinish();
            else listener.onError();
        }
    }

    void start() {
        boolean complete = false;
        tempPath = getTempPath();
        // isDirReady also creates the temp file's missing parent directories, which
        // FileOutputStream needs.
        if (tempPath == null || !isDirReady(tempPath)) {
            complete(false);
            return;
        }

        savePath = getSavePath();
        if (savePath == null) {
            complete(false);
            return;
        }

        // resume from what the temp file already holds
        int start = getLocalSize(tempPath);
        // This is a separate connection that only reads the length: 0 when the request throws, and
        // negative when the server sends no length.
        int end = getContentLength();
        if (end <= 0) end = expectedSize;
        // Example: a temp file of 1000 bytes and a length of 1000 completes without a request. A
        // start of 0 always transfers, even when the length is 0.
        if (start > 0) complete = (start == end);

        if (!complete) {
            complete = transfer(start, end, tempPath);
        }

        complete(complete);
    }

    void reportError(String error) {
        logError(error, null);
    }

    void logError(String error, Exception e) {
        Log.e("WtGame", logPrefix + ": " + error, e);
    }

    /**
     * available() serves as the file size here; a missing file or a failed open gives 0, so the
     * download starts from the beginning.
     */
    int getLocalSize(String path) {
        int result = 0;
        if (FileUtils.exists(path)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                result = fis.available();
            } catch (Exception ex) {
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    logError("downloadTask fis error: ", ex);
                }
            }
        }
        return result;
    }

    /**
     * dir goes through parseUrl, so its info "path" is dir minus a last segment that contains a
     * dot, plus one trailing separator. Example: "/sdcard/game" gives "/sdcard/game/".
     */
    String getSaveDir() {
        Map<String, Map<String, String>> paramMap = HttpUtil.parseUrl(dir);
        Map<String, String> infoMap = paramMap.get("info");
        if (infoMap != null) {
            String path = infoMap.get("path");
            if (path != null) {
                String suf = File.separator;
                if (!path.endsWith(suf)) path += suf;
                return path;
            }
        }
        return null;
    }

    /**
     * The final name is always the URL's last segment, such as "a.zip". The fileName argument
     * affects only the temp path.
     */
    String getSavePath() {
        Map<String, Map<String, String>> paramMap = HttpUtil.parseUrl(url);
        Map<String, String> infoMap = paramMap.get("info");
        if (infoMap != null) {
            String fullname = infoMap.get("fullname");
            if (fullname != null) {
                String path = getSaveDir();
                if (path != null) {
                    path += fullname;
                    return path;
                }
                else reportError("getSavePath error: get saveDir fail!");
            }
            else reportError("getSavePath error: get url fullname fail!");
        }
        reportError("getSavePath error: get url info fail!");
        return null;
    }

    /**
     * With fileName set, the name is fileName plus the URL's format. Example: URL ".../a.zip",
     * fileName "b" gives "<dir>/b.zip.wttemp"; without fileName it is "<dir>/a.zip.wttemp".
     */
    String getTempPath() {
        Map<String, Map<String, String>> paramMap = HttpUtil.parseUrl(url);
        Map<String, String> infoMap = paramMap.get("info");
        if (infoMap != null) {
            String fullname = infoMap.get("fullname");
            if (fileName != null) {
                String format = infoMap.get("format");
                if (format == null) {
                    reportError("getTempPath error: get url format fail!");
                    return null;
                }
                fullname = fileName + "." + format;
            }
            if (fullname != null) {
                String path = getSaveDir();
                if (path != null) {
                    path += (fullname + "." + tempSuffix);
                    return path;
                }
                else reportError("getTempPath error: get saveDir fail!");
            }
            else reportError("getTempPath error: get url fullname fail!");
        }
        reportError("getTempPath error: get url info fail!");
        return null;
    }

    int getContentLength() {
        int result = 0;
        URLConnection uc = null;
        try {
            uc = new URL(url).openConnection();
            uc.setConnectTimeout(timeout);
            uc.setReadTimeout(timeout);
            uc.setUseCaches(false);
            uc.connect();
            result = uc.getContentLength();
        } catch (Exception e) {
        }
        // Only HTTP connections have disconnect; other URLConnection types are left as they are.
        if (uc instanceof HttpURLConnection) ((HttpURLConnection) uc).disconnect();
        return result;
    }

    boolean isDirReady(String path) {
        // The parent is everything before the last separator; a path with no separator is
        // rejected.
        int index = path.lastIndexOf(File.separator);
        if (index > -1) {
            String dir = path.substring(0, index);
            if (FileUtils.exists(dir)) {
                return true;
            } else {
                return FileUtils.mkdirs(dir);
            }
        }
        return false;
    }

    /**
     * Only url and dir are required; fileName and listener may be null. On rejection nothing is
     * stored and the error is only logged.
     */
    boolean setup(String url, String dir, String fileName, int timeout, DownloadListener listener) {
        if (url == null) {
            reportError("url cannot be empty!");
            return false;
        } else if (dir == null) {
            reportError("dir cannot be empty!");
            return false;
        }

        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.listener = listener;
        this.timeout = timeout > 0 ? timeout : this.timeout;

        return true;
    }
}
