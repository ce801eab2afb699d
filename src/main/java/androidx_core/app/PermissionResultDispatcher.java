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
        final int[] grantResults = new int[this.permissions.length];
        final PackageManager packageManager = this.activity.getPackageManager();
        final String packageName = this.activity.getPackageName();
        final int length = this.permissions.length;
        int i = 0;
        while (i < length) {
            grantResults[i] = packageManager.checkPermission(this.permissions[i], packageName);
            ++i;
        }
        ((ActivityCompat.OnRequestPermissionsResultCallback) this.activity).onRequestPermissionsResult(this.requestCode, this.permissions, grantResults);
    }
}
