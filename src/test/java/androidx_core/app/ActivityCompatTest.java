/*
 * Checks that ActivityCompat.requestPermissions passes a valid permission array and request code
 * on to the activity. An array holding an empty or null entry is rejected with
 * IllegalArgumentException before any request reaches the activity.
 */
package androidx_core.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityCompatTest {
    @Test
    public void requestPermissionsAsksActivityUnlessAnEntryIsEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        ActivityCompat.requestPermissions(activity, permissions, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow keeps the latest request, so code 7 and the array in its original order must
        // come back unchanged.
        assertEquals(7, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);

        // A fresh activity starts with no recorded request, so the final null check shows that
        // neither rejected call got through.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalArgumentException.class, () ->
                ActivityCompat.requestPermissions(other, new String[]{Manifest.permission.RECORD_AUDIO, ""}, 8));
        assertThrows(IllegalArgumentException.class, () ->
                ActivityCompat.requestPermissions(other, new String[]{null}, 9));
        assertNull(shadowOf(other).getLastRequestedPermission());
    }
}
