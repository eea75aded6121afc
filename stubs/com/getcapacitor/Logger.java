// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): only what this project calls.
package com.getcapacitor;

import android.util.Log;

public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
