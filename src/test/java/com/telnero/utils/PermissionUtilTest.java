/*
 * Exercises PermissionUtil's gallery helpers against Robolectric activities: the READ_MEDIA_IMAGES
 * check and request, and the launch of the image picker for a result. A grant is made on the
 * application shadow, and a second activity is then built and checked against it. The first
 * request stays recorded on the activity that was denied.
 */
package com.telnero.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    @Test
    public void asksForImagesOnlyWhileDenied() {
        Activity denied = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PermissionUtil.checkGalleryPermissions(denied));
        PermissionUtil.requestGalleryPermissions(denied);
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // The permission request and the picker launch below carry different request codes, 105
        // here and 106 there.
        assertEquals(105, request.requestCode);

        // The permission is granted on the shared application, so an activity built afterwards
        // sees it.
        shadowOf(denied.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PermissionUtil.checkGalleryPermissions(granted));
        PermissionUtil.requestGalleryPermissions(granted);
        // With the permission held, requesting it again asks nothing of the system, so no last
        // request is recorded.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void opensThePickerForAnImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtil.openGallery(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(106, started.requestCode);
    }
}
