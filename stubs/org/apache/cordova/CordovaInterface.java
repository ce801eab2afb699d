// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** What the host hands each plugin: its activity, and a way to start another for a result. */
public interface CordovaInterface {
    Activity getActivity();

    Context getContext();

    /** The host calls plugin.onActivityResult(requestCode, resultCode, data) when the activity returns. */
    void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode);
}
