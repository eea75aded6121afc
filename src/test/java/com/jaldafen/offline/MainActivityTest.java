/*
 * Checks under Robolectric that launching MainActivity copies the shipped assets/public/index.html
 * into files/public and points the web view at that copy. It also checks that a second launch
 * keeps an edited copy and still shows it.
 */
package com.jaldafen.offline;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCopiesTheShippedPageAndLaterStartKeepsFilesPublic() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        File index = new File(first.getFilesDir(), "public/index.html");
        String shipped = new String(first.getAssets().open("public/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(shipped, Files.readString(index.toPath()));
        assertEquals(Uri.fromFile(index).toString(), first.getBridge().getWebView().getUrl());

        // Overwriting the copy before the second launch is what tells a start that keeps the
        // existing file apart from one that copies the asset again.
        Files.writeString(index.toPath(), "actualizada");
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("actualizada", Files.readString(index.toPath()));
        assertEquals(Uri.fromFile(index).toString(), later.getBridge().getWebView().getUrl());
    }
}
