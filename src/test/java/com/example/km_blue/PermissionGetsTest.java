/*
 * Calls PermissionGets.getCamera with a null second argument. It then reads back, through
 * Robolectric's activity shadow, the permission request that call made.
 */
package com.example.km_blue;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionGetsTest {

    @Test
    public void getCameraRequestsTheCameraPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionGets.getCamera(activity, null);
        // This is the most recent requestPermissions call the shadow recorded; if getCamera asked
        // for nothing, it would be null and the next line would fail.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The request must name only the camera permission and carry exactly this request code.
        assertEquals(60505, request.requestCode);
    }
}
