package com.jaldafen.offline;

import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start under Robolectric (not a test: run it with -Dtest=Start). Launches MainActivity, then hands each
 * line of the calls file named by -Dcalls ("Plugin.method {json}") to the bridge as the page's JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Page page = new Page(System.out);
        String calls = System.getProperty("calls", "");
        List<String> lines = calls.isEmpty() ? List.of() : Files.readAllLines(Paths.get(calls));
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 2);
            int dot = parts[0].indexOf('.');
            if (dot < 0) continue;
            System.out.println("call " + line.trim());
            try {
                JSObject ret = page.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), parts.length > 1 ? parts[1] : "{}");
                System.out.println("resolved " + ret);
            } catch (Exception e) {
                System.out.println("rejected " + e.getMessage());
            }
        }
        String url = page.shownUrl();
        System.out.println("web view shows " + url);
        File shown = new File(Uri.parse(url).getPath());
        if (shown.isFile()) System.out.println(Files.readString(shown.toPath()));
    }
}
