/*
 * Base for loaders that read a product name from an asset properties file and copy plugin files
 * out of the APK assets into a local directory, with subclasses supplying createSdk.
 * loadProductName stores the log recorder that releaseAssetPlugin later uses, so calling it first
 * is what turns on error logging; until then every log call is skipped. releaseAssetPlugin reads
 * an md5 list from the assets directory and skips the copy when the file already on disk matches.
 * Otherwise it writes the plugin either byte for byte or through a temporary wrapper file handed
 * to WrapperFileWriter, and computeMd5 and toHex produce the lowercase hex digest used for that
 * comparison.
 */
package cn.tornevia.sdk.shell.loader;

import android.app.Application;
import android.content.res.AssetManager;

import cn.tornevia.sdk.shell.ILogRecorder;
import cn.tornevia.sdk.shell.ISdk;
import cn.tornevia.sdk.shell.io.WrapperFileWriter;
import cn.tornevia.sdk.shell.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Base loader that releases sdk plugins from assets and creates the sdk.
 */
public abstract class BaseSdkLoader
{
    /**
     * Tag passed to every log call from this class.
     */
    private static final String TAG = BaseSdkLoader.class.getSimpleName();

    /**
     * Product name read from the sdk info asset, set only by loadProductName; it is an empty
     * string when the value is missing, empty or unreadable.
     */
    protected String productName;

    private static final String PRODUCT_KEY = "product";


    /**
     * Stays null until loadProductName sets it, and every log call checks for null first.
     */
    protected ILogRecorder logRecorder;

    protected BaseSdkLoader() {

    }

    /**
     * Reads sdkInfoFile from assets as a properties file and stores its "product" value in
     * productName. If opening or loading fails, the exception is printed and logged, and product
     * keeps its initial empty value.
     */
    protected void loadProductName(Application application, String sdkInfoFile, ILogRecorder recorder)
    {
        logRecorder = recorder;
        InputStream inputStream = null;
        String product = "";

        try {
            final Properties properties = new Properties();
            inputStream = application.getAssets().open(sdkInfoFile);
            if (null != inputStream) {
                properties.load(inputStream);
                product = properties.getProperty(PRODUCT_KEY);

                // getProperty returns null when the key is absent, and both null and empty map to
                // "", so productName is never null.
                if ((product == null) || product.isEmpty()) {
                    if (logRecorder != null) {
                        logRecorder.d(TAG, "initPath", "can not read product name from " + sdkInfoFile);
                    }
                    product = "";
                }
            }
        } catch(final Exception exception) {
            exception.printStackTrace();
            if (logRecorder != null) {
                logRecorder.e(TAG, "initPath", "failed to read sdk_info", exception, 2);
            }
        }
        finally
        {
            IoUtils.closeQuietly(inputStream);
        }

        productName = product;
    }

    /**
     * Copies a plugin from assets to the target directory unless a copy with the md5 from the list file exists.
     */
    protected final boolean releaseAssetPlugin(AssetManager asset, String assetsDir, String targetDir, String targetFileName, boolean needDecompress) {
        // Returns true when the target file ends up present, either already matching or freshly
        // written. Returns false when the list is unreadable, has no md5 for targetFileName, or a
        // copy step fails; the list is a properties file that maps file names to md5 strings.
        final Properties properties = new Properties();
        String listFile = assetsDir + File.separator + LIST_FILE_NAME;
        InputStream list = null;
        try {
            list = asset.open(listFile);
            properties.load(list);
        } catch (IOException e) {
            if (logRecorder != null) {
                logRecorder.e(TAG, "release", "list文件读取失败", e, 2);
            }
            return false;
        } finally {
            closeAndIgnore(list);
        }

        // computeMd5 yields lowercase hex and the comparison is case sensitive, so a list entry
        // must be lowercase hex to ever match; an entry that never matches forces a fresh copy on
        // every call.
        String expectedMd5 = properties.getProperty(targetFileName);
        if (expectedMd5 == null || "".equals(expectedMd5)) {
            return false;
        }

        String targetFilePath = targetDir + File.separator + targetFileName;
        File target = new File(targetFilePath);
        // When needDecompress is set, the file hashed here is the unwrapped output at
        // targetFilePath, so the list entry must describe that file, not the asset itself.
        if (target.exists()) {
            String localMd5 = computeMd5(target);
            if (localMd5 != null && localMd5.equals(expectedMd5)) {
                return true;
            } else {
                target.delete();
            }
        }

        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if(!needDecompress) {
            InputStream src = null;
            FileOutputStream dest = null;
            try {
                src = asset.open(assetsDir + File.separator + targetFileName);
                // Opened without append, so the write always starts from an empty file.
                dest = new FileOutputStream(targetFilePath, false);
                byte[] buffer = new byte[1024];
                int len = -1;
                // Asset streams return -1 at the end; the > 0 test also stops on a zero-length
                // read.
                while ((len = src.read(buffer)) > 0) {
                    dest.write(buffer, 0, len);
                }
            } catch (IOException e) {
                if (logRecorder != null) {
                    logRecorder.e(TAG, "release", "释放assets插件失败", e, 2);
                }
                // The finally block still runs on this return, so both streams are closed; a
                // partly written target fails the md5 check on the next call and is replaced.
                return false;
            } finally {
                closeAndIgnore(dest);
                closeAndIgnore(src);
            }
        } else {
            InputStream src = null;
            FileOutputStream dest = null;
            // the wrapped plugin is copied first, then unwrapped into the target file
            String wrapperFilePath = targetDir + File.separator + "wrapper_" + targetFileName;
            try {
                src = asset.open(assetsDir + File.separator + targetFileName);
                dest = new FileOutputStream(wrapperFilePath, false);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = src.read(buffer)) > 0) {
                    dest.write(buffer, 0, len);
                }
            } catch (IOException e) {
                if (logRecorder != null) {
                    logRecorder.e(TAG, "release", "释放assets加壳插件失败", e, 2);
                }
                return false;
            } finally {
                closeAndIgnore(dest);
                closeAndIgnore(src);
            }

            BufferedInputStream bis = null;

            try {
                // The whole wrapper file is buffered in memory before unwrapping, so memory use
                // grows with the plugin size.
                bis = new BufferedInputStream(new FileInputStream(wrapperFilePath));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int readNumber = -1;

                while ((readNumber = bis.read(buffer)) != -1) {
                    baos.write(buffer, 0, readNumber);
                }

                byte[] data = baos.toByteArray();

                File targetFile = new File(targetFilePath);
                // WrapperFileWriter receives the full wrapped bytes and the target file; how it
                // writes them is defined there.
                WrapperFileWriter.write(data, targetFile);

            } catch (Exception e) {
                // Any exception in unwrapping, including one from WrapperFileWriter, returns false
                // without logging.
                return false;
            } finally {
                closeAndIgnore(bis);
            }

        }

        return true;
    }

    /**
     * Close errors are only printed, so they cannot replace the caller's own return value.
     */
    private final void closeAndIgnore(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the file contents, or null when the path is not a regular
     * file or any read or digest error occurs.
     */
    private final String computeMd5(File file) {

        if (!file.isFile()) {
            return null;
        }

        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // Reads in 1 KB chunks, so large plugins are hashed without loading them whole.
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return toHex(digest.digest());

    }

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first, so a 16-byte MD5 digest
     * becomes 32 characters.
     */
    private final String toHex(byte[] buf) {
        char[] DIGITS_LOWER = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] out = new char[buf.length * 2];
        for (int i = 0, len = buf.length; i < len; ++i) {
            byte b = buf[i];
            // The byte is sign-extended before the shift, and the mask keeps only the nibble: 0xA5
            // is -91, which widens to 0xFFFFFFA5, shifts to 0x0FFFFFFA, and masks to 10, the digit
            // 'a'.
            out[i * 2] = DIGITS_LOWER[(b >>> 4) & 0xf];
            out[i * 2 + 1] = DIGITS_LOWER[b & 0xf];
        }

        return new String(out);
    }

    /**
     * Creates the sdk for the given application.
     */
    public abstract ISdk createSdk(Application application);

    /**
     * Name of the md5 list file expected inside each assets directory passed to
     * releaseAssetPlugin.
     */
    private static final String LIST_FILE_NAME = "list";
}
