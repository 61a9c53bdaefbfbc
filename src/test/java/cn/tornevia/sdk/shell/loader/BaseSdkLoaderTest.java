/*
 * Tests BaseSdkLoader with the assets named below. A plugin is copied from assets into
 * files/plugins only when the list names it. An unchanged copy is kept as is, shown by its
 * modification time surviving, while a changed copy is rewritten. Gzip-wrapped plugins are
 * unwrapped. The product name is read from an info file, with failures logged. Loader drives the
 * protected helpers with chosen inputs.
 */
package cn.tornevia.sdk.shell.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.tornevia.sdk.shell.ILogRecorder;
import cn.tornevia.sdk.shell.ISdk;

import demo.PluginLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Assets: plugins/list (gone.jar listed but missing), plugins/sdk_info (product=demo), plugins/demo.jar and plugins/wrapped.jar (gzip). */
@RunWith(RobolectricTestRunner.class)
public class BaseSdkLoaderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final File demo = new File(app.getFilesDir(), "plugins/demo.jar");

    /** Like the README's loader, with the info file, plugin name and unwrapping given; logs kept. */
    static class Loader extends BaseSdkLoader {
        /**
         * Asset path of the info file, plugin file name, and whether the asset is gzip-wrapped.
         */
        final String info, name;
        final boolean wrapped;
        /**
         * Messages from both log levels in call order, checked by the product-name test.
         */
        final List<String> log = new ArrayList<>();

        Loader(String info, String name, boolean wrapped) {
            this.info = info;
            this.name = name;
            this.wrapped = wrapped;
        }

        @Override
        public ISdk createSdk(Application application) {
            // Reads the product name first; the recorder keeps only the message of each debug or
            // error call.
            loadProductName(application, info, new ILogRecorder() {
                public void d(String tag, String method, String msg) { log.add(msg); }
                public void e(String tag, String method, String msg, Throwable t, int level) { log.add(msg); }
            });
            String dir = application.getFilesDir() + "/plugins";
            // An empty ISdk stands for success, so tests tell a released plugin from a refused one
            // by null.
            return releaseAssetPlugin(application.getAssets(), "plugins", dir, name, wrapped) ? new ISdk() { } : null;
        }
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void readmeExampleReleasesThePlugin() throws Exception {
        assertNotNull(new PluginLoader().createSdk(app));
        assertEquals("demo plugin", read(demo));
    }

    @Test
    public void aTargetWithTheListedMd5IsKeptAnotherIsReplaced() throws Exception {
        new PluginLoader().createSdk(app);
        // An old time marks the file: if the second release rewrote it, the time would change.
        demo.setLastModified(1000000000L);
        assertNotNull(new PluginLoader().createSdk(app));
        assertEquals(1000000000L, demo.lastModified());

        // Different bytes, so the release must notice and copy the asset again.
        Files.write(demo.toPath(), "tampered".getBytes("UTF-8"));
        assertNotNull(new PluginLoader().createSdk(app));
        assertEquals("demo plugin", read(demo));
    }

    @Test
    public void aWrappedPluginIsUnwrapped() throws Exception {
        assertNotNull(new Loader("plugins/sdk_info", "wrapped.jar", true).createSdk(app));
        assertEquals("wrapped plugin", read(new File(app.getFilesDir(), "plugins/wrapped.jar")));
    }

    @Test
    public void aNameMissingFromTheListIsRefused() {
        assertNull(new Loader("plugins/sdk_info", "other.jar", false).createSdk(app));
        assertFalse(new File(app.getFilesDir(), "plugins/other.jar").exists());
    }

    @Test
    public void aListedPluginThatCanNotBeCopiedIsRefused() throws Exception {
        // gone.jar is listed but missing from the assets; a wrapped copy of an older one was left
        File dir = new File(app.getFilesDir(), "plugins");
        dir.mkdirs();
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        // Older content, gzipped, left as wrapper_gone.jar; even with it present, neither mode may
        // produce gone.jar.
        try (GZIPOutputStream zip = new GZIPOutputStream(old)) {
            zip.write("old plugin".getBytes("UTF-8"));
        }
        Files.write(new File(dir, "wrapper_gone.jar").toPath(), old.toByteArray());

        assertNull(new Loader("plugins/sdk_info", "gone.jar", false).createSdk(app));
        assertNull(new Loader("plugins/sdk_info", "gone.jar", true).createSdk(app));
        assertFalse(new File(dir, "gone.jar").exists());
    }

    @Test
    public void theProductNameIsReadAndAMissingOneLogged() {
        Loader loader = new Loader("plugins/sdk_info", "demo.jar", false);
        loader.createSdk(app);
        assertEquals("demo", loader.productName);
        assertEquals(0, loader.log.size());

        // The list file has no product entry, so the name is empty and one message is logged.
        loader = new Loader("plugins/list", "demo.jar", false);
        loader.createSdk(app);
        assertEquals("", loader.productName);
        assertEquals("[can not read product name from plugins/list]", loader.log.toString());

        // A missing info asset logs the read failure instead.
        loader = new Loader("plugins/none", "demo.jar", false);
        loader.createSdk(app);
        assertEquals("[failed to read sdk_info]", loader.log.toString());
    }
}
