/*
 * Capacitor plugin that replaces the web UI kept in the app's files/public folder with content
 * from a ZIP downloaded over HTTP, and reports the manifest text currently installed there.
 * applyZipFromUrl does its work off the calling thread: it downloads to a temp file in the cache
 * dir, reads manifest.json from the ZIP, then unpacks the www/ entries plus manifest.json into
 * files/public. Along the way it sends "log" and "downloadProgress" events to JS listeners. The
 * ZIP is read twice, once per pass, each with its own stream. Files already in files/public but
 * absent from the ZIP are left in place, since nothing is deleted before extraction.
 */
package com.jaldafen.offline;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    private static final String TAG = "Updater";

    private static final int BUF = 8192;

    /**
     * Creates files/public on first use; the result of mkdirs is ignored, so the path is returned
     * even if creation failed.
     */
    private File getPublicDir() {
        File publicDir = new File(getContext().getFilesDir(), "public");
        if (!publicDir.exists()) publicDir.mkdirs();
        return publicDir;
    }

    private void emit(String event, String message) {
        JSObject payload = new JSObject();
        payload.put("message", message);
        notifyListeners(event, payload);
    }

    private void emitProgress(long done, long total) {
        JSObject payload = new JSObject();
        payload.put("done", done);
        payload.put("total", total);
        notifyListeners("downloadProgress", payload);
    }

    @PluginMethod
    public void getCurrentLocalVersion(PluginCall call) {
        try {
            File publicDir = getPublicDir();
            File manifest = new File(publicDir, "manifest.json");
            JSObject ret = new JSObject();
            ret.put("exists", manifest.exists());
            // The "version" is the whole manifest file text, not a parsed field, and is an empty
            // string when the file is absent.
            ret.put("version", manifest.exists() ? readAll(manifest) : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
    @PluginMethod
    public void ping(PluginCall call) {
        
        Log.i("UpdaterPlugin", "PING received");
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Descarga el ZIP desde `url`, extrae SOLO el contenido bajo www/ (y manifest.json)
     * a files/public y devuelve la versión descargada.
     */
    @PluginMethod
    public void applyZipFromUrl(PluginCall call) {
        String urlStr = call.getString("url", "");
        if (urlStr.isEmpty()) {
            call.reject("Missing url");
            return;
        }

        // The download and unzip run as a task on the bridge's executor, and the call is resolved
        // or rejected from inside that task.
        getBridge().execute(() -> {
            File tmpZip = null;
            try {
                emit("log", "Descargando: " + urlStr);
                tmpZip = File.createTempFile("itc_update_", ".zip", getContext().getCacheDir());
                downloadToFile(urlStr, tmpZip);

                emit("log", "Leyendo manifest...");
                // Returns "" when the ZIP has no manifest.json at its root; extraction still goes
                // ahead in that case.
                String downloadedVersion = extractManifestVersion(tmpZip);

                emit("log", "Descomprimiendo en files/public ...");
                File publicDir = getPublicDir();
                unzipWwwToPublic(tmpZip, publicDir);

                emit("log", "OK. version=" + downloadedVersion);

                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("version", downloadedVersion);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "applyZipFromUrl error", e);
                emit("log", "ERROR: " + e.getMessage());
                call.reject(e.getMessage());
            } finally {
                // The temp ZIP is removed on both success and failure; the result of delete is not
                // checked.
                if (tmpZip != null) tmpZip.delete();
            }
        });
    }

    private void downloadToFile(String urlStr, File outFile) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);

        // Any code outside 200–299, such as 304 or 404, aborts before the output file is written
        // to.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }

        // getContentLengthLong gives -1 when the server sends no length, and then no progress
        // events are emitted. A 1,048,576-byte body read in chunks of at most 8192 bytes emits at
        // least 128 events, the last with done equal to total.
        long total = conn.getContentLengthLong();
        long done = 0;

        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {

            byte[] buf = new byte[BUF];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                done += n;
                if (total > 0) emitProgress(done, total);
            }
        }
    }

    private String extractManifestVersion(File zipFile) throws Exception {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Only an entry named exactly "manifest.json" at the ZIP root matches, not
                // www/manifest.json. readAll stops at the end of the current entry because
                // ZipInputStream reports end of stream per entry.
                if ("manifest.json".equals(name)) {
                    // lee la entrada actual
                    return readAll(zin);
                }
            }
        }
        return "";
    }

    private void unzipWwwToPublic(File zipFile, File publicDir) throws Exception {
        // The trailing separator makes the prefix test exact, so a sibling path such as
        // files/public2/x does not pass as being inside files/public.
        String publicRoot = publicDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;

                String name = e.getName();
                String outRel;

                // An entry "www/index.html" becomes files/public/index.html; any other name
                // outside www/, except the root manifest.json, is skipped.
                if (name.startsWith("www/")) {
                    outRel = name.substring("www/".length());
                } else if ("manifest.json".equals(name)) {
                    // manifest.json va en la raíz del zip
                    outRel = "manifest.json";
                } else {
                    // ignorar cualquier otra cosa
                    continue;
                }

                File outFile = new File(publicDir, outRel);

                // ignorar entradas que saldrían de files/public (p. ej. con "../")
                if (!outFile.getCanonicalPath().startsWith(publicRoot)) continue;

                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                // Each file is overwritten from the start, and reading zin here yields only the
                // current entry's bytes.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
                    byte[] buf = new byte[BUF];
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private String readAll(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        }
    }

    private String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[BUF];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        // The whole stream is buffered in memory before its bytes are decoded as UTF-8.
        return bos.toString("UTF-8");
    }
}
