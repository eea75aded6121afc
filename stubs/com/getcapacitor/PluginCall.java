// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): only what this project calls.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the page: the data it passed and the way back to it. */
public class PluginCall {

    /** The page's side, which hears the answer (or, for a listener, each event). */
    public interface Callback {
        void resolve(JSObject data);

        void reject(String message);
    }

    private final JSONObject data;
    private final Callback callback;

    public PluginCall(JSONObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        callback.resolve(data);
    }

    public void reject(String message) {
        callback.reject(message);
    }
}
