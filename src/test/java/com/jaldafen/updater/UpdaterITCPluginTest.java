/*
 * Exercises the UpdaterITC plugin through Page and the ZipServer rule, and calls its echo method
 * directly. The main test applies a base ZIP and then an update ZIP. The base keeps www content
 * and manifest-updater.json but drops manifest.json and the www/../ entry, and it reports
 * manifest-base.json's content. The update is sent with no kind and reports
 * manifest-updater.json's content. After each one the web view reloads index.html with a ts query.
 * getCurrentLocalVersion is checked before and after. The last test covers the rejects for a
 * missing url, an update with no base index.html, and an HTTP 404.
 */
package com.jaldafen.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.jaldafen.offline.Page;
import com.jaldafen.offline.ZipServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UpdaterITCPluginTest {

    @Rule
    public final ZipServer server = new ZipServer();

    @Test
    public void pingResolvesOk() throws Exception {
        assertTrue(new Page(null).call("UpdaterITC", "ping", "{}").getBoolean("ok"));
    }

    @Test
    public void echoReturnsAndLogsTheValue() {
        assertEquals("hola", new UpdaterITC().echo("hola"));
        // ShadowLog collects android.util.Log output, so the test can find the value logged under
        // the Echo tag.
        assertTrue(ShadowLog.getLogsForTag("Echo").stream().anyMatch(log -> log.msg.equals("hola")));
    }

    @Test
    public void baseThenUpdateUnpackReportAndReloadThePage() throws Exception {
        Page page = new Page(null);
        File publicDir = new File(page.activity.getFilesDir(), "public");
        // The expected reload URL is the file URI of public/index.html followed by ?ts= and
        // digits, for example ...public/index.html?ts=123. Pattern.quote keeps the URI's dots
        // literal in the regex.
        String reloaded = Pattern.quote(Uri.fromFile(new File(publicDir, "index.html")).toString()) + "\\?ts=\\d+";
        JSObject before = page.call("UpdaterITC", "getCurrentLocalVersion", "{}");
        assertFalse(before.getBoolean("base_exists"));
        assertFalse(before.getBoolean("update_exists"));

        String base = server.serve("/base.zip", "www/index.html", "base", "manifest-base.json", "b1",
                "manifest-updater.json", "u0", "manifest.json", "no", "www/../fuera.txt", "no");
        JSObject ret = page.call("UpdaterITC", "applyZipFromUrl", "{\"url\":\"" + base + "\",\"kind\":\"BASE\"}");
        assertEquals("BASE", ret.getString("kind"));
        assertEquals("manifest-base.json", ret.getString("manifestName"));
        assertEquals("b1", ret.getString("version"));
        assertEquals("base", Files.readString(new File(publicDir, "index.html").toPath()));
        assertEquals("u0", Files.readString(new File(publicDir, "manifest-updater.json").toPath()));
        assertFalse(new File(publicDir, "manifest.json").exists());
        assertFalse(new File(page.activity.getFilesDir(), "fuera.txt").exists());
        assertTrue(page.shownUrl(), page.shownUrl().matches(reloaded));

        String update = server.serve("/update.zip", "www/js/app.js", "app", "manifest-updater.json", "u1");
        // With no kind the answer says "update", and this call relies on the index.html the base
        // step just wrote.
        ret = page.call("UpdaterITC", "applyZipFromUrl", "{\"url\":\"" + update + "\"}");
        assertTrue(ret.getBoolean("ok"));
        assertEquals("update", ret.getString("kind"));
        assertEquals("u1", ret.getString("version"));
        assertEquals("app", Files.readString(new File(publicDir, "js/app.js").toPath()));
        assertTrue(page.shownUrl(), page.shownUrl().matches(reloaded));
        assertTrue(page.heard("UpdaterITC downloadProgress"));
        assertTrue(page.heard("UpdaterITC log {\"message\":\"OK. manifest-updater.json=u1\"}"));

        JSObject after = page.call("UpdaterITC", "getCurrentLocalVersion", "{}");
        assertEquals("b1", after.getString("base_version"));
        assertTrue(after.getBoolean("update_exists"));
        assertEquals("u1", after.getString("update_version"));
    }

    @Test
    public void applyZipFromUrlRejectsMissingUrlUpdateBeforeBaseAndHttpErrors() throws Exception {
        Page page = new Page(null);
        assertEquals("Missing url", assertThrows(Exception.class,
                () -> page.call("UpdaterITC", "applyZipFromUrl", "{\"kind\":\"base\"}")).getMessage());
        // Deleting the index.html copied at launch makes the next kind-less call reject with the
        // base-first message.
        assertTrue(new File(page.activity.getFilesDir(), "public/index.html").delete());
        String update = server.serve("/update.zip", "www/js/app.js", "app");
        assertEquals("Missing base index.html in files/public. Apply base.zip first.", assertThrows(Exception.class,
                () -> page.call("UpdaterITC", "applyZipFromUrl", "{\"url\":\"" + update + "\"}")).getMessage());
        assertEquals("HTTP 404", assertThrows(Exception.class,
                () -> page.call("UpdaterITC", "applyZipFromUrl", "{\"url\":\"" + server.url("/no.zip") + "\",\"kind\":\"base\"}")).getMessage());
        assertTrue(page.heard("UpdaterITC log {\"message\":\"ERROR: HTTP 404\"}"));
    }
}
