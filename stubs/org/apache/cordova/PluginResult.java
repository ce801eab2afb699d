// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** The object reaches the web app as its JSON text. */
    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
