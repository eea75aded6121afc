// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): only what this project calls.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Joins the web view and the plugins: the page's calls reach plugin methods by name. */
public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Runs work off the UI thread. */
    public void execute(Runnable runnable) {
        taskExecutor.execute(runnable);
    }

    /** The web view shows the page from this folder. */
    public void setServerBasePath(String path) {
        webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
    }

    /** The path of the page's JavaScript: plugin name, method name and the call's data. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    call.reject(String.valueOf(e.getCause()));
                }
                return;
            }
        }
        call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
    }
}
