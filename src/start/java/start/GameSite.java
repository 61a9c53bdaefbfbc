/*
 * A small game site for the server stand-in, written into a folder: a client zip holding an index
 * page, index.js and comp.tif (unzipped into the res folder), a config zip, one remote file (and,
 * when asked, one client remote file), and the version answer (version.json) that lists them with
 * their versions and sizes.
 */
package start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameSite {
    public static final String REMOTE_FILE = "map/level1.json";
    public static final String CLIENT_REMOTE_FILE = "img/logo.txt";

    public final File dir;
    public final JSONObject version = new JSONObject();

    /** Writes the site for client version clientVer and the given remote file version. */
    public GameSite(File dir, String clientVer, String remoteVer) throws Exception {
        this.dir = dir;
        String index = "<html><head><script src=\"index.js\"></script></head><body>game</body></html>";
        // comp.tif sits at the zip's root, apart from the H5Res/web files.
        byte[] client = zip("H5Res/web/index.html", index, "H5Res/web/index.js", "console.log('game " + clientVer + "');",
                "comp.tif", "comp");
        byte[] config = zip("config.json", "{\"server\":\"s1\"}");
        version.put("app", new JSONObject().put("ver", "1.0.0").put("url", "https://game.example/app.apk"));
        // Saved under the client version, e.g. "1" gives Download/client/1.zip, with ver and size
        // as strings.
        version.put("client", put("Download/client/" + clientVer + ".zip", client, clientVer));
        version.put("config", put("Download/config/1.zip", config, "1"));
        version.put("remote", new JSONObject().put(REMOTE_FILE,
                entry("jx_res/game/" + REMOTE_FILE, "{\"level\":1,\"ver\":\"" + remoteVer + "\"}", remoteVer)));
        save();
    }

    /** Lists one client file to fetch on its own (clientremote), which stands in for the client zip. */
    public void addClientRemote(String clientVer) throws Exception {
        // put replaces any earlier clientremote list, so only this one file is listed.
        version.put("clientremote", new JSONObject().put(CLIENT_REMOTE_FILE,
                entry("H5Res/" + clientVer + "/web/" + CLIENT_REMOTE_FILE, "logo", "1")));
        save();
    }

    /** Writes version.json again after a test changed the answer. */
    public void save() throws IOException {
        // Overwrites the whole answer; call after every change to version.
        write("version.json", version.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject put(String path, byte[] data, String ver) throws Exception {
        write(path, data);
        // size is a string here but a number in the remote arrays.
        return new JSONObject().put("ver", ver).put("size", String.valueOf(data.length));
    }

    JSONArray entry(String path, String text, String ver) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        write(path, data);
        return new JSONArray().put(ver).put(data.length);
    }

    void write(String path, byte[] data) throws IOException {
        File file = new File(dir, path);
        // Parent folders are made as needed, so any depth of path works.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A zip of name, text pairs. */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // entries must come in pairs; an odd count runs entries[i + 1] past the end and
            // throws.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after close, which writes the zip's central directory.
        return out.toByteArray();
    }
}
