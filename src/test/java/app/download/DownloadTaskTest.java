/*
 * Tests DownloadTask against loopback servers. A leftover .wttemp part is resumed and renamed onto
 * the save path, including when the server declares no length. A body that ends or stalls before
 * its declared length reports an error and leaves no saved file. The short cases run the task on a
 * daemon thread joined for at most ten seconds, so a hang shows up as a failed assertion rather
 * than a blocked suite.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.GameTest;
import org.cocos2dx.javascript.ShortServer;
import org.junit.Test;

public class DownloadTaskTest extends GameTest {
    /**
     * Ten bytes served by the ShortServer cases, the same text as the first test's served file.
     */
    static final byte[] BODY = "0123456789".getBytes();
    /**
     * Set by each shortDownload call so the test can check afterwards that no pack.zip appeared in
     * it.
     */
    File dir;

    @Test
    public void aPartialTempFileResumesWithARangeAndIsRenamedOntoTheSavePath() throws Exception {
        File served = new File(site.dir, "dl/pack.zip");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "0123456789".getBytes("UTF-8"));
        File dir = Files.createTempDirectory("dl").toFile();
        File temp = new File(dir, "pack.zip.wttemp");
        File saved = new File(dir, "pack.zip");
        // the first four bytes differ from the server's, so only a resumed download keeps them
        Files.write(temp.toPath(), "abcd".getBytes("UTF-8"));
        Files.write(saved.toPath(), "old".getBytes("UTF-8"));

        new DownloadTask(server.url() + "/dl/pack.zip", dir.getPath() + "/");

        // "abcd" plus server bytes 4 to 9: the temp file's four bytes counted as already fetched,
        // and the old saved file was replaced.
        assertEquals("abcd456789", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertFalse(temp.exists());

        // a server that declares no length
        Files.write(temp.toPath(), "abcd".getBytes("UTF-8"));
        // A declared length of -1 means none is sent, and all ten bytes follow; the same resumed
        // result is expected.
        try (ShortServer noLength = new ShortServer(BODY, -1, BODY.length, false)) {
            new DownloadTask(noLength.url("/dl/pack.zip"), dir.getPath() + "/");
        }
        assertEquals("abcd456789", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    /** Runs a download from a server that sends 4 of the 10 bytes it declares; what the listener heard. */
    List<String> shortDownload(boolean stall) throws Exception {
        List<String> heard = new ArrayList<>();
        dir = Files.createTempDirectory("dl").toFile();
        try (ShortServer shortServer = new ShortServer(BODY, BODY.length, 4, stall)) {
            // The constructor runs the whole download before returning, so it goes on its own
            // thread here; the listener records only error and finish.
            Thread download = new Thread(() -> new DownloadTask(shortServer.url("/dl/pack.zip"), dir.getPath() + "/", 1000, new DownloadListener() {
                public boolean isCancelled() { return false; }
                public void onProgress(int bytes, int total, int sum) { }
                public void onError() { heard.add("error"); }
                public void onFinish() { heard.add("finish"); }
            }));
            // Daemon so a download that never returns cannot keep the JVM alive.
            download.setDaemon(true);
            download.start();
            // If the join times out, the list may still be empty and the caller's assertion fails.
            download.join(10000);
        }
        return heard;
    }

    @Test
    public void aBodyThatEndsOrStallsBeforeItsLengthIsAnError() throws Exception {
        // Exactly one error and no finish for the early end, and then the same for the stall.
        assertEquals("[error]", shortDownload(false).toString());
        assertFalse(new File(dir, "pack.zip").exists());
        assertEquals("[error]", shortDownload(true).toString());
        assertFalse(new File(dir, "pack.zip").exists());
    }
}
