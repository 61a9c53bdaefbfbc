/*
 * The start, as the launcher does it, in Robolectric: serves a small game site from the server
 * stand-in on loopback, points the app's addresses at it, puts the device on Wi-Fi, opens
 * UpdateActivity, runs what the app starts and prints what each screen shows. It asserts nothing.
 * Run: mvn -q test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import android.app.Activity;
import android.widget.TextView;

import app.resource.ResourceHelper;
import app.resource.UpdateActivity;
import app.resource.UpdateConfig;
import crypto.xxtea.WebBootstrap;

import com.pridebex.agent.aidl.LingliuSdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    /**
     * The last screen line printed; every line begins "UpdateActivity:", so the first is always
     * printed.
     */
    String shown = "";

    @Test
    public void start() throws Exception {
        File siteDir = Files.createTempDirectory("game-site").toFile();
        // Client version 1 and remote file version 1.
        new GameSite(siteDir, "1", "1");
        standin.GameServer server = new standin.GameServer(siteDir);
        System.out.println("server stand-in: " + server.url() + " serving " + siteDir);
        try {
            // The test's Application, onCreate included, exists before this method runs, so the
            // config it set is replaced here, before UpdateActivity opens.
            pointAt(server);
            Device device = new Device();
            device.network(2);
            device.onStart = started -> System.out.println("started " + started.getClass().getSimpleName());

            UpdateActivity.setStatusListener((key, ver) -> System.out.println("UpdateActivity: " + key + " version " + ver));
            UpdateActivity.setProgressListener(state -> {
                if (state.type == 5) {
                    printUpdateScreen(device.last(UpdateActivity.class));
                }
            });
            device.launch(UpdateActivity.class);
            // Waits up to 30000 ms of real time for AppActivity to be started.
            device.runUntil(() -> {
                printUpdateScreen(device.last(UpdateActivity.class));
                return device.last(AppActivity.class) != null;
            }, 30000);

            // let the SDK init and the page's first requests go through
            device.runUntil(() -> false, 3000);
            // AppActivity is missing when the 30 s ran out first.
            if (device.last(AppActivity.class) != null) {
                System.out.println("AppActivity: game view loads "
                        + Shadows.shadowOf(WebBootstrap.getWebView()).getLastLoadedUrl());
            }
            Path remote = new File(device.app.getFilesDir(), "remote").toPath();
            // Files.walk throws if the app never made the remote folder.
            try (Stream<Path> files = Files.walk(remote)) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("saved: remote/" + remote.relativize(file)));
            }
        } finally {
            // The server stops even when the start throws.
            server.stop();
        }
    }

    /** Points AppConfig, the UpdateConfig and the SDK account server at the stand-in. */
    public static UpdateConfig pointAt(standin.GameServer server) {
        AppConfig.h5Url = server.url();
        // The same index.html path the client zip holds under H5Res/web.
        AppConfig.gameUrl = server.url() + "/H5Res/web/index.html";
        LingliuSdk.accountServer = server.accountServerUrl();
        UpdateConfig config = new UpdateConfig();
        config.apiBase = server.url();
        config.cdnBase = server.url();
        // Replaces the launch config the application set in onCreate.
        UpdateActivity.setLaunchConfig(AppActivity.class, config);
        return config;
    }

    void printUpdateScreen(Activity update) {
        if (update == null) {
            return;
        }
        String now = "UpdateActivity: " + text(update, ResourceHelper.IdRes.tips)
                + " | files " + text(update, ResourceHelper.IdRes.fileNum)
                + " | size " + text(update, ResourceHelper.IdRes.sizeNum);
        // runUntil polls every round, so only changes are printed.
        if (!now.equals(shown)) {
            shown = now;
            System.out.println(now);
        }
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A view the screen lacks reads as empty text.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
