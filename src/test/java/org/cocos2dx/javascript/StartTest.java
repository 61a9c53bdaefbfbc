/*
 * Checks a first start: the launcher downloads the site into files/remote, leaving out names
 * listed in ignoreNames. It then opens the game page from the local server in the web view.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import crypto.xxtea.WebBootstrap;

import java.io.File;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void firstStartDownloadsTheSiteAndOpensTheGame() throws Exception {
        config.ignoreNames.add("index.js");
        startGame();

        File remote = new File(device.app.getFilesDir(), "remote");
        assertTrue(new File(remote, "H5Res/web/index.html").isFile());
        // Kept out by the ignoreNames entry added before start.
        assertFalse(new File(remote, "H5Res/web/index.js").exists());
        assertTrue(new File(remote, "res/game/comp.tif").isFile());
        // comp.tif lands under res/game, not at the folder root, and no client zip is left in the
        // folder.
        assertFalse(new File(remote, "comp.tif").exists());
        assertFalse(new File(remote, "client/1.zip").exists());
        assertTrue(new File(remote, "res/game/config.json").isFile());
        assertTrue(new File(remote, "res/game/map/level1.json").isFile());
        assertEquals(AppConfig.gameUrl, shadowOf(WebBootstrap.getWebView()).getLastLoadedUrl());
        assertTrue(AppConfig.gameUrl.startsWith(server.url()));
    }
}
