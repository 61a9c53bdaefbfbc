/*
 * Reads the product name from the plugins/sdk_info asset and copies productName.jar from the
 * plugins assets into the files dir. It returns null if the copy fails; otherwise it keeps the
 * file and returns an empty ISdk.
 */
package demo;

import android.app.Application;

import cn.tornevia.sdk.shell.ISdk;
import cn.tornevia.sdk.shell.loader.BaseSdkLoader;

import java.io.File;

/** The README's example subclass, as written there. */
public class PluginLoader extends BaseSdkLoader {
    File plugin;

    @Override
    public ISdk createSdk(Application application) {
        loadProductName(application, "plugins/sdk_info", null);
        String dir = application.getFilesDir() + "/plugins";
        if (!releaseAssetPlugin(application.getAssets(), "plugins", dir, productName + ".jar", false)) {
            return null;
        }
        plugin = new File(dir, productName + ".jar");
        return new ISdk() { };
    }
}
