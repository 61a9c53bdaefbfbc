package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONObject;

public class FileUtils {

    /**
     * Set by init and cleared by clearContext; each context-free overload and exists read it.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    /**
     * The buffer is sized once from available() and filled by repeated reads, so bytes beyond that
     * estimate are not read. If available() is 0, the result is an empty array rather than null,
     * because the zero-length read returns 0 and rsize then equals size.
     */
    public static byte[] readAllBytes(InputStream is) throws IOException {
        byte[] bytes = null;

        // available() is only an estimate; reads go on until it is filled, and if the stream ends
        // first the result is null, not a partial array.
        int size = is.available();
        bytes = new byte[size];
        int rsize = is.read(bytes);
        int r;
        // Stops as soon as the buffer is full or a read returns no bytes; the rsize >= 0 test
        // covers a first read that hit end of stream.
        while (rsize >= 0 && rsize < size && (r = is.read(bytes, rsize, size - rsize)) > 0) {
            rsize += r;
        }
        if (size != rsize) {
            bytes = null;
            logWarn("本地文件读取失败: size = " + size + " rsize = " + rsize);
        }

        return bytes;
    }

    public static byte[] readBytes(String path) {
        return readBytes(path, null);
    }

    /**
     * The asset lookup comes first, so a name present both as an asset and as a relative file
     * resolves to the asset; the path is opened as a file only when that yields null. An explicit
     * context is used only for the asset lookup, because the file fallback's exists check still
     * consults appContext.
     */
    public static byte[] readBytes(String path, Context context) {
        if (path != null && path.contains("assets:///")) {
            path = path.replace("assets:///", "");
        }

        byte[] bytes = null;

        if (context != null) {
            bytes = readAssetBytes(context, path);
        } else {
            bytes = readAssetBytes(path);
        }

        if (bytes == null) {
            bytes = readFileBytes(path);
        }

        return bytes;
    }

    /**
     * Returns the whole asset, or null when the name is refused, the asset cannot be opened or the
     * read comes up short. A path containing the package name, as app-private file paths usually
     * do, is never tried as an asset, so readBytes falls through to the file system.
     */
    public static byte[] readAssetBytes(Context context, String assetPath) {
        byte[] bytes = null;

        // 不是assets文件或包名不匹配
        if (assetPath != null && !assetPath.contains(context.getPackageName())) {
            InputStream is = null;
            try {
                is = context.getAssets().open(assetPath);
                bytes = readAllBytes(is);
            } catch (Exception e) {
                logWarn("readAssets " + assetPath + " error: ", e);
            }

            // Closing sits outside the try so that it also runs after a failed read; if open
            // itself threw, is is still null and nothing is closed.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logWarn("readAssets " + assetPath + " close InputStream error: ", e);
                }
            }
        } else {
            logWarn("readAssets " + assetPath + " error: not assets!");
        }

        return bytes;
    }

    public static byte[] readAssetBytes(String assetPath) {
        if (appContext != null) {
            return readAssetBytes(appContext, assetPath);
        } else {
            logError("readAssets error: uninitialized");
        }

        return null;
    }

    public static JSONObject readAssetJson(String assetPath) {
        if (appContext != null) {
            return readAssetJson(assetPath, appContext);
        } else {
            logError("readAssetsJson error: uninitialized");
        }

        return null;
    }

    /**
     * A missing asset and malformed JSON both yield null, each after a log line.
     */
    public static JSONObject readAssetJson(String assetPath, Context context) {
        String txt = readAssetText(assetPath, context);
        if (txt != null) {
            try {
                return new JSONObject(txt);
            } catch (Exception e) {
                logWarn("readAssetsJson " + assetPath + " error: ", e);
            }
        }

        return null;
    }

    public static String readAssetText(String assetPath) {
        if (appContext != null) {
            return readAssetText(assetPath, appContext);
        } else {
            logError("readAssetsText error: uninitialized");
        }

        return null;
    }

    /**
     * Decodes with the platform default charset and, unlike readText, has no file-system fallback.
     */
    public static String readAssetText(String assetPath, Context context) {
        String txt = null;
        byte[] bytes = readAssetBytes(context, assetPath);
        if (bytes != null) {
            txt = new String(bytes);
        }

        return txt;
    }

    static byte[] readFileBytes(String path) {
        byte[] bytes = null;

        // exists may report true for an asset, in which case FileInputStream fails and the error
        // is logged.
        if (exists(path)) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(path);
                bytes = readAllBytes(in);
            } catch (Exception e) {
                logError("readBytes " + path + " error: ", e);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        } else {
            logWarn("readBytes " + path + " error: file does not exist!");
        }

        return bytes;
    }

    public static JSONObject readJson(String path) {
        return readJson(path, null);
    }

    /**
     * Parse errors are swallowed without logging, so null covers missing, unreadable and malformed
     * input alike.
     */
    public static JSONObject readJson(String path, Context context) {
        String text = readText(path, context);

        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    public static String readText(String path) {
        return readText(path, null);
    }

    public static String readText(String path, Context context) {
        String text = null;
        byte[] bytes = readBytes(path, context);
        if (bytes != null) {
            text = new String(bytes);
        }

        return text;
    }

    /**
     * Both checks go through exists, which also matches asset names, so a newPath that names an
     * asset counts as taken. Otherwise the result is File.renameTo's.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        if (!exists(oldPath)) {
            logError("rename error: " + oldPath + " not exists!");
        } else if (!exists(newPath)) {
            File file = new File(oldPath);
            return file.renameTo(new File(newPath));
        } else {
            logError("rename error: " + newPath + " is exists!");
        }

        return false;
    }

    public static boolean writeBytes(byte[] bytes, String path) {
        if (bytes != null && path != null) {
            // exists
            if (exists(path)) {
                return writeFileBytes(bytes, path);
            } else {
                // mkdirs
                int index = path.lastIndexOf(File.separator);
                if (index > -1) {
                    String dir = path.substring(0, index);
                    if (mkdirs(dir)) {
                        return writeFileBytes(bytes, path);
                    }
                }

            }
        }

        return false;
    }

    public static boolean writeJson(JSONObject object, String path) {
        if (object != null && path != null) {
            String text = object.toString();
            return writeText(text, path);
        }

        return false;
    }

    public static boolean writeText(String text, String path) {
        if (text != null && path != null) {
            return writeBytes(text.getBytes(), path);
        }

        return false;
    }

    /**
     * FileOutputStream opens in overwrite mode, replacing any existing content. The parent
     * directory must already exist; otherwise the open fails and false is returned. A null array
     * throws inside the try and is logged like any write error.
     */
    public static boolean writeFileBytes(byte[] bytes, String path) {
        boolean result = false;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(bytes, 0, bytes.length);
            result = true;
        } catch (Exception e) {
            logError("write " + path + " error: ", e);
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    public static void clearContext() {
        appContext = null;
    }

    /**
     * getExternalPath returns null when external storage is not mounted; mkdirs(null) then returns
     * false, and null is passed back.
     */
    public static String createExternalPath(Context context, String path) {
        String newPath = getExternalPath(context, path);
        mkdirs(newPath);

        return newPath;
    }

    public static String createExternalPath(String path) {
        if (appContext != null) {
            return createExternalPath(appContext, path);
        } else {
            logError("createExternalPath error: uninitialized");
        }

        return null;
    }

    public static String createInteriorPath(Context context, String path) {
        String newPath = getInteriorPath(context, path);
        mkdirs(newPath);

        return newPath;
    }

    public static String createInteriorPath(String path) {
        if (appContext != null) {
            return createInteriorPath(appContext, path);
        } else {
            logError("createInteriorPath error: uninitialized");
        }

        return null;
    }

    /**
     * Uses the external directory when it is available, otherwise the internal one. The mkdirs
     * result is not checked, so the returned path may not exist.
     */
    public static String createStoragePath(Context context, String path) {
        String newPath = getStoragePath(context, path);
        mkdirs(newPath);

        return newPath;
    }

    public static String createStoragePath(String path) {
        if (appContext != null) {
            return createStoragePath(appContext, path);
        } else {
            logError("createStoragePath error: uninitialized");
        }

        return null;
    }

    /**
     * Deletes depth-first, so children go before their directory. The first failure stops the walk
     * with false and leaves the remaining entries in place. A path that does not exist counts as
     * success, and a null listFiles result is treated as having no children.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (!deleteRecursive(child)) {
                            return false;
                        }
                    }
                }
            }

            return fileOrDirectory.delete();
        }

        return true;
    }

    public static boolean deleteDirectory(String path) {
        if (path != null) {
            File dir = new File(path);
            return deleteRecursive(dir);
        }

        return false;
    }

    static void logError(String msg) {
        logError(msg, null);
    }

    /**
     * Goes straight to android.util.Log, so errors appear whatever Logger.enabled is. logWarn
     * instead routes through Logger.error and stays silent while Logger is disabled.
     */
    static void logError(String msg, Exception e) {
        Log.e("WtGame", "WtFile " + msg, e);
    }

    public static boolean exists(String path) {
        boolean isExist = false;

        if (path != null) {
            String assetPath = path;

            // 明确指定前缀assets/
            if (path.contains("assets:///")) {
                assetPath = path.replace("assets:///", "");
            } else {
                // 文件
                File file = new File(path);
                if (file.exists()) {
                    return true;
                }
            }

            isExist = assetExists(assetPath, appContext);
        }

        return isExist;
    }

    /**
     * Probes by opening the asset and closing it at once. A null context, or a path containing the
     * package name, gives false without a lookup.
     */
    public static boolean assetExists(String path, Context context) {
        boolean isExist = false;

        if (path != null && context != null && !path.contains(context.getPackageName())) {
            InputStream is = null;
            try {
                is = context.getAssets().open(path);
            } catch (Exception ignored) {
            }

            if (is != null) {
                isExist = true;
            }

            try {
                if (isExist) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }

        return isExist;
    }

    /**
     * Returns null unless external storage is mounted. getExternalFilesDir creates the directory,
     * and a null result from it surfaces as a NullPointerException from requireNonNull.
     */
    public static String getExternalPath(Context context, String dir) {
        String path = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Objects.requireNonNull(context.getExternalFilesDir(dir)).getAbsolutePath();
        }

        return path;
    }

    public static String getExternalPath(String dir) {
        if (appContext != null) {
            return getExternalPath(appContext, dir);
        } else {
            logError("getExternalPath error: uninitialized");
        }

        return null;
    }

    /**
     * Appends dir to the internal files directory, e.g. "cache" gives "<files dir>/cache"; a null
     * or empty dir yields the files directory itself. Nothing is created here.
     */
    public static String getInteriorPath(Context context, String dir) {
        String path = context.getFilesDir().getPath();
        if (dir != null && dir.length() > 0) {
            path += File.separator + dir;
        }

        return path;
    }

    public static String getInteriorPath(String dir) {
        if (appContext != null) {
            return getInteriorPath(appContext, dir);
        } else {
            logError("getInteriorPath error: uninitialized");
        }

        return null;
    }

    public static String getStoragePath(Context context, String dir) {
        String path = getExternalPath(context, dir);
        if (path == null) {
            path = getInteriorPath(context, dir);
        }

        return path;
    }

    public static String getStoragePath(String dir) {
        if (appContext != null) {
            return getStoragePath(appContext, dir);
        } else {
            logError("getStoragePath error: uninitialized");
        }

        return null;
    }

    public static void init(Context context) {
        appContext = context;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isDirectory(String path) {
        if (path != null) {
            File file = new File(path);
            return file.exists() && file.isDirectory();
        }

        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isFile(String path) {
        if (path != null) {
            File file = new File(path);
            return file.exists() && file.isFile();
        }

        return false;
    }

    static void logWarn(String msg) {
        Logger.error("WtGame", "WtFile " + msg, null);
    }

    static void logWarn(String msg, Exception e) {
        Logger.error("WtGame", "WtFile " + msg, e);
    }


    /**
     * Creates only the last path component, so it fails when the parent is missing. An existing
     * directory counts as success; an existing non-directory logs an error and fails.
     */
    public static boolean mkdir(String path) {
        if (path != null) {
            boolean success = false;
            File file = new File(path);
            if (!file.exists()) {
                success = file.mkdir();
            } else if (file.isDirectory()) {
                success = true;
            } else {
                logError("mkdir error: " + path + " is not a directory!");
            }

            return success;
        }

        return false;
    }

    /**
     * Unlike mkdir, any existing path returns true, including a regular file.
     */
    public static boolean mkdirs(String path) {
        if (path != null) {
            File file = new File(path);
            if (!file.exists()) {
                return file.mkdirs();
            } else {
                return true;
            }
        }

        return false;
    }
}
