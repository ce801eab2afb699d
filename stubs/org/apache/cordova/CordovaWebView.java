// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

/** The host's side of the bridge: it takes each result that a plugin sends to the web app. */
public interface CordovaWebView {
    void sendPluginResult(PluginResult result, String callbackId);
}
