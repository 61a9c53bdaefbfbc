package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.javascript.GameTest;
import org.junit.Test;

public class DownloadTaskTest extends GameTest {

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

        assertEquals("abcd456789", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertFalse(temp.exists());
    }
}
