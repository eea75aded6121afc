// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): only what this project calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** An activity that holds the web view and the bridge with its registered plugins. */
public class BridgeActivity extends Activity {

    protected Bridge bridge;

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** Called before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
        // By default the page comes from the app's assets/public
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}
