/*
 * Checks that requestMissingPermissions asks only for permissions not yet granted, under the
 * caller's request code, and returns how many it asked for.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    @Test
    public void onlyMissingPermissionsAreRequestedWithTheCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);

        // With those three granted, one permission is requested, under code 7.
        assertEquals(1, PermissionUtil.requestMissingPermissions(activity, 7));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        // A second activity in the same application; the earlier grants still hold, so adding
        // POST_NOTIFICATIONS leaves nothing to ask.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, PermissionUtil.requestMissingPermissions(granted, 7));
        // A return of 0 comes with no request at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
