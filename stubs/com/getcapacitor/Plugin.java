// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): only what this project calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of a native plugin; the bridge joins each plugin to itself. */
public class Plugin {

    protected Bridge bridge;

    private final List<PluginCall> listeners = new CopyOnWriteArrayList<>();

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** The page's addListener(eventName, ...): the call is kept and hears every such event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall listener : listeners) {
            if (eventName.equals(listener.getString("eventName", ""))) listener.resolve(data);
        }
    }
}
