/*
 * Stands in for the Cordova host in tests, serving as both the plugin's interface and its web
 * view. init wires a plugin to this host, and call runs its execute with a callback context that
 * points back here. Each result the plugin sends is appended to results, and last and lastMessage
 * read the newest one. Activity launches are only recorded, never run.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Plays Cordova's part in tests: hands plugins an activity, and collects the results they send. */
public class CordovaHost implements CordovaInterface, CordovaWebView {
    public final Activity activity;
    public final List<PluginResult> results = new ArrayList<>();
    public Intent requestedIntent;
    public int requestedCode;

    public CordovaHost(Activity activity) {
        this.activity = activity;
    }

    public <T extends CordovaPlugin> T init(T plugin) {
        plugin.initialize(this, this);
        return plugin;
    }

    /** Calls the action as the web app would; returns what execute returned. */
    public boolean call(CordovaPlugin plugin, String action, Object... args) throws JSONException {
        // The callback id is cb plus the current result count, so with two results already stored
        // it is cb2. A call that sends nothing leaves the next call the same id.
        return plugin.execute(action, new JSONArray(args), new CallbackContext("cb" + results.size(), this));
    }

    public PluginResult last() {
        // Throws IndexOutOfBoundsException when no result has arrived yet.
        return results.get(results.size() - 1);
    }

    public JSONObject lastMessage() throws JSONException {
        // Works only when the message is a JSON object's text, as success sends. An error's plain
        // string will not parse.
        return new JSONObject(last().getMessage());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        // Only the latest request is kept, and nothing here calls the plugin's onActivityResult.
        requestedIntent = intent;
        requestedCode = requestCode;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        results.add(result);
    }
}
