/*
 * Downloads a zip archive over HTTP, copies its www/ contents and manifest files into a "public"
 * folder under the app's files directory, and reloads the web view, all exposed to JavaScript as a
 * Capacitor plugin. applyZipFromUrl checks its input on the calling thread. It then works on a
 * bridge thread: it downloads to a temp file in the cache dir, reads the manifest text, unzips,
 * schedules a reload on the UI thread and resolves the call. getCurrentLocalVersion reports the
 * raw text of the stored manifests. Log and progress messages reach JavaScript listeners through
 * notifyListeners. An "update" zip is refused until a base index.html exists in the public folder,
 * so a base must be applied first.
 */
package com.jaldafen.updater;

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

@CapacitorPlugin(name = "UpdaterITC")
public class UpdaterITCPlugin extends Plugin {

  private static final String TAG = "UpdaterITC";

  /**
   * Resolves files/public and creates it if absent. The mkdirs result is only logged, so a failed
   * create still returns the path. The folder is looked up on each use rather than cached.
   */
  private File getPublicDir() {
    Log.i(TAG, "getPublicDir() ENTER");
    File dir = new File(getContext().getFilesDir(), "public");
    Log.i(TAG, "getPublicDir() path=" + dir.getAbsolutePath() + " exists=" + dir.exists());
    if (!dir.exists()) {
      boolean ok = dir.mkdirs();
      Log.i(TAG, "getPublicDir() mkdirs=" + ok);
    }
    Log.i(TAG, "getPublicDir() RETURN -> " + dir.getAbsolutePath());
    return dir;
  }

  /**
   * Sends a {message} payload to JS listeners of the given event; applyZipFromUrl uses "log" for
   * its status lines and its errors.
   */
  private void emit(String event, String message) {
    Log.i(TAG, "emit() ENTER event=" + event + " msg=" + message);
    JSObject data = new JSObject();
    data.put("message", message);
    notifyListeners(event, data);
    Log.i(TAG, "emit() RETURN");
  }

  /**
   * Emits cumulative bytes and the total to "downloadProgress" listeners. downloadToFile calls it
   * once per buffer read, so a 20000-byte body typically fires at 8192, 16384 and 20000, though a
   * read can return fewer bytes and add events.
   */
  private void emitProgress(long done, long total) {
    Log.i(TAG, "emitProgress() ENTER done=" + done + " total=" + total);
    JSObject data = new JSObject();
    data.put("done", done);
    data.put("total", total);
    notifyListeners("downloadProgress", data);
    Log.i(TAG, "emitProgress() RETURN");
  }

  /**
   * Always resolves {ok:true}, letting JS confirm the plugin is registered and reachable.
   */
  @PluginMethod
  public void ping(PluginCall call) {
    Log.i(TAG, "ping() ENTER");
    Log.i(TAG, "PING received");
    JSObject ret = new JSObject();
    ret.put("ok", true);
    Log.i(TAG, "ping() RESOLVE -> {ok:true}");
    call.resolve(ret);
    Log.i(TAG, "ping() RETURN");
  }

  /**
   * The "version" fields hold the whole manifest file content, not a parsed field, and are "" when
   * the file is missing. Any read failure rejects the call with the exception message.
   */
  @PluginMethod
  public void getCurrentLocalVersion(PluginCall call) {
    Log.i(TAG, "getCurrentLocalVersion() ENTER");
    try {
      File publicDir = getPublicDir();
      File manifestBase = new File(publicDir, "manifest-base.json");
      File manifestUpdate = new File(publicDir, "manifest-updater.json");

      Log.i(TAG, "base manifest path=" + manifestBase.getAbsolutePath() + " exists=" + manifestBase.exists());
      Log.i(TAG, "update manifest path=" + manifestUpdate.getAbsolutePath() + " exists=" + manifestUpdate.exists());

      JSObject ret = new JSObject();
      ret.put("base_exists", manifestBase.exists());
      ret.put("base_version", manifestBase.exists() ? readAll(manifestBase) : "");

      ret.put("update_exists", manifestUpdate.exists());
      ret.put("update_version", manifestUpdate.exists() ? readAll(manifestUpdate) : "");

      call.resolve(ret);
      Log.i(TAG, "getCurrentLocalVersion() RETURN (after resolve)");
    } catch (Exception e) {
      Log.e(TAG, "getCurrentLocalVersion() CATCH " + e.getMessage(), e);
      call.reject(e.getMessage());
      Log.i(TAG, "getCurrentLocalVersion() RETURN (after reject)");
    }
  }

  @PluginMethod
  public void applyZipFromUrl(PluginCall call) {
    Log.i(TAG, "applyZipFromUrl() ENTER");
    String url = call.getString("url", "");
    String kind = call.getString("kind", "update");

    Log.i(TAG, "applyZipFromUrl() url=" + url);
    Log.i(TAG, "applyZipFromUrl() kind=" + kind);

    // Any kind other than "base" (case-insensitive), including an unknown string, is treated as an
    // update and uses manifest-updater.json.
    String manifestName = "base".equalsIgnoreCase(kind)
        ? "manifest-base.json"
        : "manifest-updater.json";

    Log.i(TAG, "applyZipFromUrl() manifestName=" + manifestName);

    // With the default "" the call rejects here, before any thread is scheduled.
    if (url == null || url.isEmpty()) {
      Log.i(TAG, "applyZipFromUrl() RETURN -> Missing url");
      call.reject("Missing url");
      return;
    }

    // Update archives only overlay files on an existing install, so they require the index.html
    // left by a prior base install.
    if (!"base".equalsIgnoreCase(kind)) {
      File baseIndex = new File(getPublicDir(), "index.html");
      Log.i(TAG, "applyZipFromUrl() check index.html exists=" + baseIndex.exists() + " path=" + baseIndex.getAbsolutePath());
      if (!baseIndex.exists()) {
        Log.i(TAG, "applyZipFromUrl() RETURN -> base index.html missing");
        call.reject("Missing base index.html in files/public. Apply base.zip first.");
        return;
      }
    } else {
      Log.i(TAG, "applyZipFromUrl() kind=base -> skip index.html check");
    }

    Log.i(TAG, "applyZipFromUrl() dispatch to bridge thread");

    // Network and disk work run on the bridge's background executor. The plugin method returns
    // right after scheduling, and the call is settled later from that thread.
    getBridge().execute(() -> {
      Log.i(TAG, "applyZipFromUrl() THREAD ENTER");
      File tmp = null;
      try {
        emit("log", "Descargando: " + url);
        // A unique temp name in the cache dir keeps concurrent applies from sharing a file. The
        // finally block removes it after both success and failure.
        tmp = File.createTempFile("itc_update_", ".zip", getContext().getCacheDir());

        Log.i(TAG, "applyZipFromUrl() tmp=" + tmp.getAbsolutePath());

        Log.i(TAG, "applyZipFromUrl() downloading...");
        downloadToFile(url, tmp);
        Log.i(TAG, "applyZipFromUrl() download OK. tmpSize=" + tmp.length());

        emit("log", "Leyendo " + manifestName + "...");
        Log.i(TAG, "applyZipFromUrl() extracting manifest...");
        // The manifest is read in a separate pass before unzipping. When the archive lacks it, the
        // result is "" and the install still proceeds.
        String manifestJson = extractManifestJson(tmp, manifestName);
        Log.i(TAG, "applyZipFromUrl() manifest bytes=" + (manifestJson == null ? -1 : manifestJson.length()));

        emit("log", "Descomprimiendo en files/public ...");
        Log.i(TAG, "applyZipFromUrl() unzipping...");
        unzipWwwToPublic(tmp, getPublicDir());
        Log.i(TAG, "applyZipFromUrl() unzip OK");

        emit("log", "OK. " + manifestName + "=" + manifestJson);
        Log.i(TAG, "applyZipFromUrl() done OK");

        // Recargar forzando cache fresco
        getActivity().runOnUiThread(() -> {
          try {
            bridge.getWebView().clearCache(true);
            bridge.getWebView().clearHistory();
            bridge.getWebView().clearFormData();
            
            String currentUrl = bridge.getWebView().getUrl();
            Log.i(TAG, "Reload current url=" + currentUrl);

            // Fallback for a web view that has no URL yet.
            if (currentUrl == null || currentUrl.isEmpty()) {
              currentUrl = "capacitor://localhost/";
            }

            String newUrl;
            if (currentUrl.contains("?")) {
              String base = currentUrl.replaceAll("[&?]ts=\\d+", "");
              newUrl = base + (base.contains("?") ? "&" : "?") + "ts=" + System.currentTimeMillis();
            } else {
              newUrl = currentUrl + "?ts=" + System.currentTimeMillis();
            }

            // Lambdas need an effectively final local, hence the copy.
            String finalNewUrl = newUrl;
            bridge.getWebView().postDelayed(() -> {
              Log.i(TAG, "Reload with delay url=" + finalNewUrl);
              bridge.getWebView().loadUrl(finalNewUrl);
            }, 300);

          } catch (Exception e) {
            Log.e(TAG, "Reload error: " + e.getMessage(), e);
          }
        });

        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("kind", kind);
        ret.put("manifestName", manifestName);
        ret.put("version", manifestJson);
        Log.i(TAG, "applyZipFromUrl() RESOLVE");
        call.resolve(ret);
        Log.i(TAG, "applyZipFromUrl() RETURN (after resolve)");
      } catch (Exception e) {
        Log.e(TAG, "applyZipFromUrl() CATCH error=" + e.getMessage(), e);
        emit("log", "ERROR: " + e.getMessage());
        call.reject(e.getMessage());
        Log.i(TAG, "applyZipFromUrl() RETURN (after reject)");
      } finally {
        Log.i(TAG, "applyZipFromUrl() FINALLY tmp=" + (tmp == null ? "null" : tmp.getAbsolutePath()));
        if (tmp != null) {
          boolean del = tmp.delete();
          Log.i(TAG, "applyZipFromUrl() FINALLY tmp.delete=" + del);
        }
        Log.i(TAG, "applyZipFromUrl() THREAD RETURN");
      }
    });

    Log.i(TAG, "applyZipFromUrl() RETURN (after scheduling thread)");
  }

  /**
   * Streams the response body to out and throws IOException("HTTP n") for any non-2xx status after
   * redirects are followed. Connect and each read time out after 30 s.
   */
  private void downloadToFile(String urlStr, File out) throws Exception {
    Log.i(TAG, "downloadToFile() ENTER url=" + urlStr + " out=" + out.getAbsolutePath());

    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
    conn.setConnectTimeout(30000);
    conn.setReadTimeout(30000);
    conn.setInstanceFollowRedirects(true);

    // Anti-cache: fuerza a que no reutilice HTTP cache
    conn.setUseCaches(false);
    conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
    conn.setRequestProperty("Pragma", "no-cache");
    conn.setRequestProperty("Expires", "0");
    conn.setRequestProperty("Connection", "close");

    int code = conn.getResponseCode();
    Log.i(TAG, "downloadToFile() HTTP code=" + code);

    if (code < 200 || code >= 300) {
      Log.i(TAG, "downloadToFile() RETURN -> throwing HTTP " + code);
      throw new IOException("HTTP " + code);
    }

    // The value is -1 when the server sends no Content-Length, and then no progress events are
    // emitted.
    long total = conn.getContentLengthLong();
    Log.i(TAG, "downloadToFile() contentLength=" + total);

    long done = 0;

    try (InputStream is = new BufferedInputStream(conn.getInputStream());
         OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
      byte[] buf = new byte[BUF];
      int n;
      while ((n = is.read(buf)) > 0) {
        os.write(buf, 0, n);
        done += n;
        if (total > 0) emitProgress(done, total);
      }
    }

    Log.i(TAG, "downloadToFile() RETURN done=" + done + " fileSize=" + out.length());
  }

  /**
   * Scans entries in order and returns the text of the first non-directory entry whose name equals
   * manifestName exactly. A nested copy such as "www/manifest-base.json" does not match. Returns
   * "" when no entry matches.
   */
  private String extractManifestJson(File zipFile, String manifestName) throws Exception {
    Log.i(TAG, "extractManifestJson() ENTER zip=" + zipFile.getAbsolutePath() + " size=" + zipFile.length() + " manifestName=" + manifestName);

    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry e;
      while ((e = zis.getNextEntry()) != null) {
        String name = e.getName();
        if (e.isDirectory()) continue;
        if (manifestName.equals(name)) {
          Log.i(TAG, "extractManifestJson() FOUND " + manifestName);
          // On a ZipInputStream this reads only up to the end of the current entry.
          String value = readAll(zis);
          Log.i(TAG, "extractManifestJson() RETURN manifest bytes=" + (value == null ? -1 : value.length()));
          return value;
        }
      }
    }

    Log.i(TAG, "extractManifestJson() RETURN -> " + manifestName + " not found");
    return "";
  }

  /**
   * Overwrites files in place and deletes nothing, so files absent from the archive remain from
   * earlier installs. Only www/ entries, with the prefix stripped (e.g. "www/js/app.js" to
   * "js/app.js"), and the two root manifests are written; every other entry is skipped.
   */
  private void unzipWwwToPublic(File zipFile, File destRoot) throws Exception {
    Log.i(TAG, "unzipWwwToPublic() ENTER zip=" + zipFile.getAbsolutePath() + " -> " + destRoot.getAbsolutePath());

    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry e;
      while ((e = zis.getNextEntry()) != null) {
        if (e.isDirectory()) continue;

        String name = e.getName();
        Log.i(TAG, "unzipWwwToPublic() entry=" + name);

        String targetRel;
        if (name.startsWith("www/")) {
          targetRel = name.substring("www/".length());
          Log.i(TAG, "unzipWwwToPublic() mapped to=" + targetRel);
        } else if ("manifest-base.json".equals(name) || "manifest-updater.json".equals(name)) {
          targetRel = name;
        } else {
          Log.i(TAG, "unzipWwwToPublic() skip entry=" + name);
          continue;
        }

        File outFile = new File(destRoot, targetRel);
        // Evita que entradas con ".." escriban fuera de destRoot
        if (!outFile.getCanonicalPath().startsWith(destRoot.getCanonicalPath() + File.separator)) {
          Log.i(TAG, "unzipWwwToPublic() skip entry=" + name);
          continue;
        }
        // Parent folders are created on demand because the archive may omit directory entries or
        // list them after their files.
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) {
          boolean ok = parent.mkdirs();
          Log.i(TAG, "unzipWwwToPublic() mkdirs=" + ok + " dir=" + parent.getAbsolutePath());
        }

        Log.i(TAG, "unzipWwwToPublic() writing=" + outFile.getAbsolutePath());

        // Each read here pulls bytes only from the current entry; the next getNextEntry call moves
        // on to the following one.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
          byte[] buf = new byte[BUF];
          int n;
          while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
        }

        Log.i(TAG, "unzipWwwToPublic() wrote OK=" + outFile.getAbsolutePath() + " size=" + outFile.length());
      }
    }

    Log.i(TAG, "unzipWwwToPublic() RETURN");
  }

  /**
   * Decodes the whole file as UTF-8 text through readAll(InputStream) and closes the file
   * afterwards, including on error.
   */
  private String readAll(File file) throws Exception {
    Log.i(TAG, "readAll(File) ENTER file=" + file.getAbsolutePath() + " size=" + file.length());
    try (InputStream is = new FileInputStream(file)) {
      String out = readAll(is);
      Log.i(TAG, "readAll(File) RETURN bytes=" + (out == null ? -1 : out.length()));
      return out;
    }
  }

  /**
   * Buffers the entire stream in memory and decodes it as UTF-8. The caller owns the stream and
   * closes it, which lets extractManifestJson keep iterating the zip.
   */
  private String readAll(InputStream is) throws Exception {
    Log.i(TAG, "readAll(InputStream) ENTER");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[BUF];
    int n;
    while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
    String out = bos.toString("UTF-8");
    Log.i(TAG, "readAll(InputStream) RETURN bytes=" + (out == null ? -1 : out.length()));
    return out;
  }

  /**
   * Buffer size shared by the download, unzip and text-reading loops.
   */
  private static final int BUF = 8192;
}
