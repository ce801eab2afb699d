// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Unlike Cordova's empty hook, this sets both fields.
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Returns whether the action is known. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onDestroy() {
    }
}
