/*
 * Validates a permission request and forwards it to the Activity's own requestPermissions.
 * OnRequestPermissionsResultCallback is the interface through which results come back.
 */
package androidx_core.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Arrays;

public class ActivityCompat {

    static class Api23Impl {
        private Api23Impl() {
        }

        static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        // Every entry is checked before any request goes out, so one null or empty name rejects
        // the whole array; an empty array passes straight through.
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
            }
        }
        Api23Impl.requestPermissions(activity, permissions, requestCode);
    }
}
