/*
 * Drives the Updater plugin through Page, as the page's JavaScript would, against ZIPs served on
 * loopback by the ZipServer rule. The main test checks that only the www/ contents and
 * manifest.json end up in files/public, and that the www/../ entry lands nowhere in the files
 * folder. It also checks that the manifest's content comes back as the version, both in the answer
 * and from getCurrentLocalVersion. The last test checks the reject messages for a missing url and
 * for an HTTP error.
 */
package com.jaldafen.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {

    @Rule
    public final ZipServer server = new ZipServer();

    @Test
    public void pingResolvesOk() throws Exception {
        assertTrue(new Page(null).call("Updater", "ping", "{}").getBoolean("ok"));
    }

    @Test
    public void applyZipFromUrlUnpacksWwwAndManifestOnlyAndReportsTheVersion() throws Exception {
        Page page = new Page(null);
        JSObject before = page.call("Updater", "getCurrentLocalVersion", "{}");
        assertFalse(before.getBoolean("exists"));
        assertEquals("", before.getString("version"));

        // Entries come as name, content pairs, and the assertions below expect the www/ prefix to
        // be stripped. For example, www/js/app.js must land at public/js/app.js, while
        // otro/leeme.txt and www/../fuera.txt must not be written.
        String url = server.serve("/app.zip", "www/index.html", "nueva", "www/js/app.js", "app",
                "manifest.json", "v2", "otro/leeme.txt", "no", "www/../fuera.txt", "no");
        JSObject ret = page.call("Updater", "applyZipFromUrl", "{\"url\":\"" + url + "\"}");
        assertTrue(ret.getBoolean("ok"));
        assertEquals("v2", ret.getString("version"));

        File publicDir = new File(page.activity.getFilesDir(), "public");
        assertEquals("nueva", Files.readString(new File(publicDir, "index.html").toPath()));
        assertEquals("app", Files.readString(new File(publicDir, "js/app.js").toPath()));
        assertFalse(new File(publicDir, "otro").exists());
        assertFalse(new File(page.activity.getFilesDir(), "fuera.txt").exists());
        assertTrue(page.heard("Updater downloadProgress"));
        // Page records events as plugin, event and data JSON, so this prefix only matches if the
        // log message text stays exactly the same.
        assertTrue(page.heard("Updater log {\"message\":\"OK. version=v2\"}"));

        JSObject after = page.call("Updater", "getCurrentLocalVersion", "{}");
        assertTrue(after.getBoolean("exists"));
        assertEquals("v2", after.getString("version"));
    }

    @Test
    public void applyZipFromUrlRejectsMissingUrlAndHttpErrors() throws Exception {
        Page page = new Page(null);
        assertEquals("Missing url", assertThrows(Exception.class,
                () -> page.call("Updater", "applyZipFromUrl", "{}")).getMessage());
        assertEquals("HTTP 404", assertThrows(Exception.class,
                () -> page.call("Updater", "applyZipFromUrl", "{\"url\":\"" + server.url("/no.zip") + "\"}")).getMessage());
        assertTrue(page.heard("Updater log {\"message\":\"ERROR: HTTP 404\"}"));
    }
}
