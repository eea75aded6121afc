package com.jaldafen.offline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The page's side of the bridge: MainActivity launched as Android does, plugins called by name as the page's JavaScript calls them. */
public class Page {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final PrintStream out;

    /** Launches the app and listens to both plugins' events; prints them to out when it is given. */
    public Page(PrintStream out) throws Exception {
        this.out = out;
        for (String plugin : new String[] {"Updater", "UpdaterITC"}) {
            for (String event : new String[] {"log", "downloadProgress"}) {
                PluginCall listener = new PluginCall(new JSONObject().put("eventName", event), new PluginCall.Callback() {
                    public void resolve(JSObject data) {
                        events.add(plugin + " " + event + " " + data);
                        if (out != null) out.println("event " + plugin + " " + event + " " + data);
                    }

                    public void reject(String message) {
                    }
                });
                activity.getBridge().callPluginMethod(plugin, "addListener", listener);
            }
        }
    }

    /** Calls a plugin method with JSON data, waits for its answer (a reject is thrown) and lets the UI thread run what was posted. */
    public JSObject call(String plugin, String method, String json) throws Exception {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSONObject(json), new PluginCall.Callback() {
            public void resolve(JSObject data) {
                answer.complete(data);
            }

            public void reject(String message) {
                answer.completeExceptionally(new Exception(message));
            }
        }));
        try {
            return answer.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    public boolean heard(String eventStart) {
        return events.stream().anyMatch(event -> event.startsWith(eventStart));
    }

    public String shownUrl() {
        return activity.getBridge().getWebView().getUrl();
    }
}
