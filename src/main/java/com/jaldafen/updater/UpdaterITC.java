/*
 * Returns the given string unchanged after logging it through Capacitor's logger.
 */
package com.jaldafen.updater;

import com.getcapacitor.Logger;

public class UpdaterITC {

    public String echo(String value) {
        Logger.info("Echo", value);
        return value;
    }
}
