/*
 * Robolectric tests of the app's start. The app runs as a MainApplication, and the activity keeps
 * the screen on. It asks for the camera permission with its camera request code only if the
 * permission is not granted already.
 */
package de.cyrodex.backen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchesThroughMainApplicationAndAsksForTheCamera() {
        // Robolectric runs TestMainApplication, which extends MainApplication, so this check
        // passes.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // FLAG_KEEP_SCREEN_ON must be among the window's flags.
            assertTrue((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(MainActivity.REQUEST_CODE_ASK_PERMISSIONS_CAMERA, request.requestCode);
            // Only the camera permission is asked for, with nothing else in the same request.
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        }
    }

    @Test
    public void asksNothingWhenTheCameraIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Null means the activity made no permission request at all.
            assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        }
    }
}
