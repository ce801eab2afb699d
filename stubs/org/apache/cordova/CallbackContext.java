// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

import org.json.JSONObject;

/** Hands a plugin's results, with the call's callback id, to the CordovaWebView. */
public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
