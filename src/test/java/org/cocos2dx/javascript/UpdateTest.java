/*
 * Runs the update screen against the local site and checks what it fetches and what it writes
 * under files/remote. It also checks which dialogs show and when the game screen opens. The static
 * hooks on UpdateActivity (status, progress and download listeners, and the gate) are cleared
 * around each test. Tests edit site.version and call site.save before launching, so the next
 * version answer carries the change. fetched reads server.requests to tell which site files were
 * asked for.
 */
package org.cocos2dx.javascript;

import static app.resource.ResourceHelper.StringRes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resource.ResourceHelper.IdRes;
import app.resource.UpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import start.GameSite;

/** The update screen's jobs, each run from the launcher with the server stand-in answering. */
public class UpdateTest extends GameTest {
    /**
     * The app's files/remote folder, where the update writes the site, temp files and ver.json.
     */
    File remote;

    @Before
    @After
    public void resetHooks() {
        UpdateActivity.setStatusListener(null);
        UpdateActivity.setProgressListener(null);
        UpdateActivity.setDownloadListener(null);
        UpdateActivity.setGate(null);
        remote = new File(device.app.getFilesDir(), "remote");
    }

    long games() {
        return device.activities.stream().filter(a -> a instanceof AppActivity).count();
    }

    /** Opens the launcher again and runs until one more game screen is up. */
    void startAgain() throws Exception {
        long before = games();
        device.launch(UpdateActivity.class);
        // Compares with the count before, so earlier game screens in the same test do not end the
        // wait early.
        runUntil(() -> games() > before);
    }

    /** The site files requested since request number from (the version answer left out). */
    List<String> fetched(int from) {
        return server.requests.subList(from, server.requests.size()).stream()
                .filter(r -> !r.contains("/login/")).distinct().collect(Collectors.toList());
    }

    String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Runs until a dialog with the message of string id shows. */
    AlertDialog dialog(int id) throws Exception {
        runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so a dialog without a message never
            // matches.
            return d != null && d.isShowing() && device.app.getString(id).equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String shown(UpdateActivity update, int id) {
        return String.valueOf(((TextView) update.findViewById(id)).getText());
    }

    @Test
    public void firstStartWithClientRemoteDownloadsEveryFileSavesVerJsonAndOpensTheGame() throws Exception {
        site.addClientRemote("1");
        UpdateActivity update = device.launch(UpdateActivity.class);
        // Waits for the end tip, so the counters and bars are read in their final state.
        runUntil(() -> shown(update, IdRes.tips).equals(device.app.getString(updateEndTips)));

        // Three files: the config zip, the remote file and the client remote file, as the fetched
        // list below shows.
        assertEquals("3 / 3", shown(update, IdRes.fileNum));
        assertEquals(100, ((ProgressBar) update.findViewById(IdRes.fileBar)).getProgress());
        assertEquals(100, ((ProgressBar) update.findViewById(IdRes.sizeBar)).getProgress());
        Notification n = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(config.notificationId);
        assertEquals(device.app.getString(updateNotificationFinish), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(Arrays.asList("/Download/config/1.zip", "/jx_res/game/" + GameSite.REMOTE_FILE,
                "/H5Res/1/web/" + GameSite.CLIENT_REMOTE_FILE), fetched(0));
        assertTrue(new File(remote, "res/game/config.json").isFile());
        assertTrue(new File(remote, "res/game/" + GameSite.REMOTE_FILE).isFile());
        assertEquals("logo", text(new File(remote, "web/" + GameSite.CLIENT_REMOTE_FILE)));
        // ver.json records each part's version, which lets a later start skip what is unchanged.
        JSONObject ver = new JSONObject(text(new File(remote, "ver.json")));
        assertEquals("1", ver.getJSONObject("client").getString("ver"));
        assertEquals("1", ver.getJSONObject("config").getString("ver"));
        assertEquals("1", ver.getJSONObject("remote").getJSONArray(GameSite.REMOTE_FILE).getString(0));
        assertEquals("1", ver.getJSONObject("clientremote").getJSONArray(GameSite.CLIENT_REMOTE_FILE).getString(0));

        runUntil(() -> games() == 1);
    }

    @Test
    public void aClientRemoteListAtItsOwnAddressIsWaitedFor() throws Exception {
        site.addClientRemote("1");
        write(new File(site.dir, "clientremote.json"), site.version.getJSONObject("clientremote").toString());
        // The version answer now holds only the list's address, so the list must be fetched before
        // the client remote file can be.
        site.version.put("clientremote", new JSONObject().put("url", server.url() + "/clientremote.json"));
        site.save();

        startGame();

        assertEquals("logo", text(new File(remote, "web/" + GameSite.CLIENT_REMOTE_FILE)));
    }

    @Test
    public void nextStartWithNothingNewDownloadsNothing() throws Exception {
        site.addClientRemote("1");
        startGame();
        int before = server.requests.size();

        startAgain();

        // With ver.json matching the site, not one site file is asked for.
        assertEquals(Arrays.asList(), fetched(before));
    }

    @Test
    public void nextStartDownloadsOnlyTheRemoteFileWithANewVersion() throws Exception {
        startGame();
        int before = server.requests.size();
        // Rebuilds the site so the remote file carries a new version, which the check below finds
        // in the saved file.
        site = new GameSite(site.dir, "1", "2");

        startAgain();

        assertEquals(Arrays.asList("/jx_res/game/" + GameSite.REMOTE_FILE), fetched(before));
        assertTrue(text(new File(remote, "res/game/" + GameSite.REMOTE_FILE)).contains("\"ver\":\"2\""));
    }

    @Test
    public void aNewAppVersionShowsTheUpdateDialogInsteadOfUpdating() throws Exception {
        startGame();
        int before = server.requests.size();
        site.version.getJSONObject("app").put("ver", "2.0.0").put("url", server.url() + "/app2.apk");
        site.save();

        device.launch(UpdateActivity.class);
        dialog(verTips);

        // Nothing is fetched and no second game screen opens; the one counted is from the first
        // start.
        assertEquals(Arrays.asList(), fetched(before));
        assertEquals(1, games());
    }

    @Test
    public void noNetworkOrABadVersionAnswerShowsTheNetworkDialog() throws Exception {
        // With no network the dialog shows before any request.
        device.network(0);
        device.launch(UpdateActivity.class);
        dialog(netTips).dismiss();
        assertTrue(server.requests.isEmpty());

        device.network(2);
        config.apiBase = server.url() + "/bad";
        // Neither an HTML page nor a JSON answer with result false is taken as a version answer.
        for (String answer : new String[] { "<html>busy</html>", "{\"result\":false}" }) {
            write(new File(site.dir, "bad/login"), answer);
            device.launch(UpdateActivity.class);
            dialog(netTips).dismiss();
        }
        assertEquals(0, games());
        assertEquals(Arrays.asList(), fetched(0));
    }

    @Test
    public void onMobileDataTheSizeDialogAsksFirstAndItsSureButtonDownloads() throws Exception {
        char[] big = new char[2048];
        Arrays.fill(big, 'x');
        write(new File(site.dir, "jx_res/game/" + GameSite.REMOTE_FILE), new String(big));
        site.version.getJSONObject("remote").put(GameSite.REMOTE_FILE, new JSONArray().put("1").put(2048));
        site.save();
        // Bytes still to download: the 2048-byte remote file plus the client and config sizes from
        // the version answer.
        int pending = 2048 + site.version.getJSONObject("client").getInt("size") + site.version.getJSONObject("config").getInt("size");
        device.network(1);

        device.launch(UpdateActivity.class);
        // Integer division by 1024, so e.g. 2048 + 900 bytes show as 2 KB.
        String message = device.app.getString(updateDescribe).replace("${num}", pending / 1024 + " KB");
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        // Nothing is fetched until the player agrees.
        assertEquals(Arrays.asList(), fetched(0));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> games() == 1);
        assertEquals(2048, new File(remote, "res/game/" + GameSite.REMOTE_FILE).length());
    }

    @Test
    public void backShowsTheExitDialog() throws Exception {
        UpdateActivity update = device.launch(UpdateActivity.class);
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog(exitTips);
        // The update carries on behind the exit dialog and still opens the game.
        runUntil(() -> games() == 1);
    }

    @Test
    public void theHooksHearVersionsStatesRealtimeListedFilesAndFinish() throws Exception {
        site.version.getJSONObject("remote").put("realtime", true);
        site.save();
        List<String> heard = new ArrayList<>(), states = new ArrayList<>();
        UpdateActivity.setStatusListener((type, ver) -> heard.add(type + " " + ver));
        UpdateActivity.setDownloadListener(new app.resource.BridgeListener() {
            public void onInvoke(String key, String path, JSONArray ver) { heard.add(key + " " + path + " " + ver); }
            public void onToggle(String key, boolean realtime) { heard.add(key + " " + realtime); }
            public void onFinish() { heard.add("finish"); }
        });
        // Type 5 carries done and total counts; other types are recorded by number only.
        UpdateActivity.setProgressListener(r -> states.add(r.type == 5 ? r.doneCount + "/" + r.totalCount : "" + r.type));

        startGame();

        // With realtime on, the remote file is handed to the download listener with its version
        // instead of being downloaded, and finish comes last.
        assertEquals(Arrays.asList("client 1", "config 1", "client false", "config false", "remote true",
                "clientremote false", "remote " + GameSite.REMOTE_FILE + " " + site.version.getJSONObject("remote").get(GameSite.REMOTE_FILE), "finish"), heard);
        assertEquals(Arrays.asList("1", "3"), states.subList(0, 2));
        // The last counts are 2/2, the two zips, just before type 4.
        assertEquals(Arrays.asList("2/2", "4"), states.subList(states.size() - 2, states.size()));
        assertEquals(Arrays.asList("/Download/client/1.zip", "/Download/config/1.zip"), fetched(0));
    }

    @Test
    public void theGateDecidesWhetherTheUpdateScreenShows() throws Exception {
        // With the gate closed the game opens without asking for the app version or writing
        // ver.json.
        UpdateActivity.setGate(() -> false);
        startGame();
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("appversion")));
        assertFalse(new File(remote, "ver.json").exists());

        UpdateActivity.setGate(() -> true);
        startAgain();
        assertTrue(new File(remote, "ver.json").exists());
    }

    @Test
    public void aFailedDownloadShowsTheNetworkDialog() throws Exception {
        // The server can no longer serve the remote file, so its download fails.
        new File(site.dir, "jx_res/game/" + GameSite.REMOTE_FILE).delete();

        device.launch(UpdateActivity.class);

        dialog(netTips);
        assertEquals(0, games());
    }

    @Test
    public void aCompleteTempFileIsNotFetchedAgain() throws Exception {
        // Same length as the site file, with each character except line breaks turned into t, so
        // the saved content shows where it came from.
        String same = text(new File(site.dir, "jx_res/game/" + GameSite.REMOTE_FILE)).replaceAll(".", "t");
        // As the checks below show, the update takes this temp file as the remote file's partial
        // download.
        write(new File(remote, "res/game/map/1.json.wttemp"), same);

        startGame();

        assertEquals(same, text(new File(remote, "res/game/" + GameSite.REMOTE_FILE)));
        assertFalse(new File(remote, "res/game/map/1.json.wttemp").exists());
        // The temp's length already matched, so it was moved into place without a download.
        assertEquals("only the length is asked", 1, server.requests.stream().filter(r -> r.endsWith(GameSite.REMOTE_FILE)).count());
    }

    @Test
    public void aZipEntryPointingOutsideItsFolderIsNotWritten() throws Exception {
        byte[] zip = GameSite.zip("../evil.txt", "evil", "ok.txt", "ok");
        Files.write(new File(site.dir, "Download/config/1.zip").toPath(), zip);
        // The declared size is set to the new zip's length to match the file served.
        site.version.getJSONObject("config").put("size", String.valueOf(zip.length));
        site.save();

        startGame();

        assertTrue(new File(remote, "res/game/ok.txt").isFile());
        // ok.txt lands in res/game, while the entry climbing out of that folder is not written one
        // level up.
        assertFalse(new File(remote, "res/evil.txt").exists());
    }
}
