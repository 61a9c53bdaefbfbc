/*
 * Checks FileUtils under Robolectric. readText prefers an asset over a file at the same relative
 * path, and falls back to the file when no asset exists. writeText creates missing parent folders.
 * renameFile refuses to replace an existing target, leaving both files as they were.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    final Context app = RuntimeEnvironment.getApplication();

    File temp(String name) throws Exception {
        return new File(Files.createTempDirectory("fu").toFile(), name);
    }

    @Test
    public void anAssetIsReadBeforeAFileOfTheSamePathAndAFileAfterIt() throws Exception {
        // the asset target/order.txt, and a file at the same path relative to the working folder
        File shadowed = new File("target/order.txt");
        // Written under the working folder so one path names both an asset and a file; removed in
        // the finally block.
        Files.write(shadowed.toPath(), "file".getBytes());
        File plain = temp("plain.txt");
        Files.write(plain.toPath(), "file".getBytes());
        try {
            assertEquals("asset", FileUtils.readText("target/order.txt", app));
            // A path with no asset behind it is read from the file system.
            assertEquals("file", FileUtils.readText(plain.getPath(), app));
        } finally {
            shadowed.delete();
        }
    }

    @Test
    public void aWriteMakesTheMissingFolders() throws Exception {
        File file = new File(temp("a"), "b/c.json");
        assertTrue(FileUtils.writeText("{}", file.getPath()));
        assertEquals("{}", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aRenameNeverOverwrites() throws Exception {
        File from = temp("from"), to = new File(from.getParentFile(), "to");
        Files.write(from.toPath(), "new".getBytes());
        Files.write(to.toPath(), "old".getBytes());
        assertFalse(FileUtils.renameFile(from.getPath(), to.getPath()));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        assertTrue(from.exists());
    }
}
