/*
 * Tests ZipExtractor on zips built in memory with GameSite.zip. Excluded names match the last path
 * part in any folder. A truncated archive, or a file standing where a folder is needed, throws
 * IOException. A special-path map sends only the exact matching entry to another folder.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import start.GameSite;

public class ZipExtractorTest {

    @Test
    public void anExcludedNameIsSkippedInEveryFolder() throws Exception {
        File out = Files.createTempDirectory("unzip").toFile();
        // Name, text pairs: skip.txt at the top and inside a, plus a/keep.txt.
        byte[] zip = GameSite.zip("skip.txt", "1", "a/skip.txt", "2", "a/keep.txt", "3");
        new ZipExtractor(new ByteArrayInputStream(zip), out.getPath(), Collections.singletonList("skip.txt"), null);
        assertEquals("[keep.txt]", java.util.Arrays.toString(new File(out, "a").list()));
        assertFalse(new File(out, "skip.txt").exists());
    }

    @Test
    public void aCorruptArchiveOrAFolderThatCanNotBeMadeFailsTheExtraction() throws Exception {
        File out = Files.createTempDirectory("unzip").toFile();
        byte[] zip = GameSite.zip("a.txt", "some text to pack");
        // cut inside the entry's data
        assertThrows(IOException.class, () -> new ZipExtractor(new ByteArrayInputStream(Arrays.copyOf(zip, 40)), out.getPath(), null, null));
        // a file stands where a folder must go
        Files.write(new File(out, "f").toPath(), "file".getBytes());
        // A file entry under f and a folder entry f/g/ both need f to be a folder, so both throw.
        assertThrows(IOException.class, () -> new ZipExtractor(new ByteArrayInputStream(GameSite.zip("f/g/h.txt", "1")), out.getPath(), null, null));
        assertThrows(IOException.class, () -> new ZipExtractor(new ByteArrayInputStream(GameSite.zip("f/g/", "")), out.getPath(), null, null));
    }

    @Test
    public void aSpecialPathTakesOnlyThatExactEntryElsewhere() throws Exception {
        File out = Files.createTempDirectory("unzip").toFile();
        File res = Files.createTempDirectory("res").toFile();
        // The map key matches the whole entry name, so web/comp.tif stays under out.
        byte[] zip = GameSite.zip("comp.tif", "1", "web/comp.tif", "2");
        new ZipExtractor(new ByteArrayInputStream(zip), out.getPath(), null, Collections.singletonMap("comp.tif", res.getPath()));
        assertTrue(new File(res, "comp.tif").isFile());
        assertFalse(new File(out, "comp.tif").exists());
        assertTrue(new File(out, "web/comp.tif").isFile());
    }
}
