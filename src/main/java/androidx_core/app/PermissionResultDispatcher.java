/*
 * Runnable that reports the current grant state of each permission back to the activity without
 * prompting: it asks PackageManager once per name, then calls the activity's result callback.
 */
package androidx_core.app;

import android.app.Activity;
import android.content.pm.PackageManager;

class PermissionResultDispatcher implements Runnable {

    final String[] permissions;
    final Activity activity;
    final int requestCode;

    PermissionResultDispatcher(final String[] permissions, final Activity activity, final int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // grantResults is index-aligned with permissions. The activity must implement
        // OnRequestPermissionsResultCallback, or the final cast throws ClassCastException.
        final int[] grantResults = new int[this.permissions.length];
        final PackageManager packageManager = this.activity.getPackageManager();
        final String packageName = this.activity.getPackageName();
        for (int i = 0; i < this.permissions.length; i++) {
            grantResults[i] = packageManager.checkPermission(this.permissions[i], packageName);
        }
        ((ActivityCompat.OnRequestPermissionsResultCallback) this.activity).onRequestPermissionsResult(this.requestCode, this.permissions, grantResults);
    }
}
