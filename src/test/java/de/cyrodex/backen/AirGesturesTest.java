/*
 * Robolectric tests of the air-gesture path. AirGestureManager.enableAirGestures opens the front
 * camera in the activity's CameraTexture and starts an engine task whose background work is queued
 * in the background list. The enable helper then runs that work and the main looper, so that
 * frames and gesture events flow to the engine and to the emitter. Where a test needs an engine
 * past its licence check, Mockito's mockConstruction replaces TouchlessA3D. Otherwise the engine's
 * constructor throws, and the activity shows a licence dialog.
 */
package de.cyrodex.backen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obmero.touchless_a3d.TouchlessA3D;
import com.obmero.touchless_a3d.gesture.Event;
import com.obmero.touchless_a3d.gesture.Gesture;

import de.cyrodex.backen.react.AirGestureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AirGesturesTest {

    /** The engine task's background work, run by the test after enableAirGestures returns. */
    private final List<Runnable> background = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JavaScript js;
    private AirGestureManager airGestures;

    /**
     * Robolectric's camera shadow keeps this info per id. framesReachTheEngine... calls it again
     * with id 1 to change the front camera's orientation before each enable.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void setUp() {
        // AsyncTask work is queued instead of run, so the engine task never runs before a test
        // chooses to run it; enable() drains the queue.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The front camera has id 1 and the back camera id 0. enableOpensTheCamera... expects id 1
        // to be opened.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // With the permission granted, enableAirGestures opens the camera at once instead of
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The helper's React context is resumed with this activity, so the modules see it as their
        // current activity.
        js = new JavaScript(activity);
        airGestures = js.module(AirGestureManager.class);
    }

    /**
     * The order matters. The queued work runs only after enableAirGestures has returned, and the
     * list is cleared so that a later enable doesn't run it again. The looper is idled last so
     * that whatever the task posts to the main thread, such as a licence dialog, has run before
     * the test checks.
     */
    private void enable() {
        airGestures.enableAirGestures();
        for (Runnable work : background) {
            work.run();
        }
        background.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both fields are private and read by reflection. A null result, no CameraTexture, is how the
     * tests see that no camera was opened.
     */
    private Camera camera() {
        Object cameraTexture = ReflectionHelpers.getField(activity, "mCameraTexture");
        return cameraTexture == null ? null : ReflectionHelpers.<Camera>getField(cameraTexture, "mCamera");
    }

    @Test
    public void permissionAnswerActivatesAirGesturesOnlyOnAGrantForItsCode() {
        // Request code 1 is the one the activity asks for the camera with, as
        // enableWithoutPermissionAsksForIt shows. A denial, a grant for code 2 and empty arrays
        // for code 1 must all leave the camera closed, and the empty arrays must not throw.
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(2, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(camera());

        activity.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera());
    }

    @Test
    public void enableOpensTheCameraAndStartsTheEngineTask() {
        // Background work is never run here, so the camera, its preview and its two callback
        // buffers are all set up before the engine task runs.
        airGestures.enableAirGestures();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(2, shadowOf(camera()).getAddedCallbackBuffers().size());
        assertEquals(1, background.size());
    }

    @Test
    public void theEngineTaskGetsTheNewCamerasPreviewSizeEvenWhenItRunsAtOnce() {
        // The task now runs at once, inside enableAirGestures. The initializer checks that the
        // engine is built with the camera's width, height and application context, so the camera
        // must be open and its preview size set before the task starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (MockedConstruction<TouchlessA3D> engines = mockConstruction(TouchlessA3D.class, (engine, context) -> {
            Camera.Size size = camera().getParameters().getPreviewSize();
            assertEquals(Arrays.asList(size.width, size.height, activity.getApplicationContext()),
                    context.arguments());
        })) {
            airGestures.enableAirGestures();
            assertEquals(1, engines.constructed().size());
        }
    }

    @Test
    public void enableAndDisableWithoutAnActivityDoNothing() {
        // Destroying the host leaves the context without a current activity, so neither call may
        // open a camera or throw.
        js.context.onHostDestroy();
        airGestures.enableAirGestures();
        airGestures.disableAirGestures();
        assertNull(camera());
    }

    @Test
    public void enableWithoutPermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        airGestures.enableAirGestures();

        assertNull(camera());
        // Code 1 is the camera request code, which permissionAnswerActivates... answers.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedLicenceShowsItsDialog() {
        // The engine is not mocked here. With the default network connected, its constructor
        // throws LicenseNotValidException, and the license_denied message appears with an OK
        // button.
        enable();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.license_denied_dialog_message),
                shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        airGestures.disableAirGestures();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the engine's constructor throws
        // LicenseServerUnavailableException instead, which brings up the license_connection
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enable();
        assertEquals(activity.getString(R.string.license_connection_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void swipesReachJavaScript() throws Exception {
        // Each Gesture built must get the full text of swipe.json as its first argument. Its first
        // instance must be registered with the first engine and get one listener.
        try (MockedConstruction<TouchlessA3D> engines = mockConstruction(TouchlessA3D.class);
             MockedConstruction<Gesture> gestures = mockConstruction(Gesture.class, (gesture, context) ->
                     assertEquals(swipeJson(), context.arguments().get(0)))) {
            enable();
            Gesture gesture = gestures.constructed().get(0);
            verify(engines.constructed().get(0)).registerGesture(gesture);
            ArgumentCaptor<Gesture.Listener> listener = ArgumentCaptor.forClass(Gesture.Listener.class);
            verify(gesture).registerListener(listener.capture());

            listener.getValue().onEvent(new Event(MainActivity.SWIPE_LEFT_FOUND));
            listener.getValue().onEvent(new Event(MainActivity.SWIPE_RIGHT_FOUND));
            listener.getValue().onEvent(new Event(MainActivity.SWIPE_LOST));
            verify(js.emitter).emit("left", null);
            verify(js.emitter).emit("right", null);
            // SWIPE_LOST is expected to reach JavaScript as no event at all.
            verifyNoMoreInteractions(js.emitter);
        }
    }

    private String swipeJson() throws Exception {
        try (InputStream in = activity.getAssets().open("swipe.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void framesReachTheEngineWithTheSensorOrientationsRotation() {
        // Each orientation is paired with the rotation at the same index. 45 is not a right angle,
        // and the test expects ROTATE_270 for it.
        int[] orientations = {0, 90, 180, 270, 45};
        TouchlessA3D.Rotate[] rotations = {TouchlessA3D.Rotate.DO_NOT_ROTATE, TouchlessA3D.Rotate.ROTATE_90,
                TouchlessA3D.Rotate.ROTATE_180, TouchlessA3D.Rotate.ROTATE_270, TouchlessA3D.Rotate.ROTATE_270};
        try (MockedConstruction<TouchlessA3D> engines = mockConstruction(TouchlessA3D.class)) {
            for (int i = 0; i < orientations.length; i++) {
                addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, orientations[i]);
                enable();
                byte[] frame = new byte[8];
                shadowOf(camera()).invokePreviewCallback(frame);
                // Each round builds a new engine, so round i checks constructed engine i.
                verify(engines.constructed().get(i)).handleImage(anyLong(), eq(frame), eq(rotations[i]));
                // Disabling releases the camera, so the next enable reopens it with the camera
                // info just re-added.
                airGestures.disableAirGestures();
            }
        }
    }

    @Test
    public void disableReleasesTheCameraAndClosesTheEngine() {
        try (MockedConstruction<TouchlessA3D> engines = mockConstruction(TouchlessA3D.class)) {
            enable();
            Camera camera = camera();
            airGestures.disableAirGestures();
            assertTrue(shadowOf(camera).isReleased());
            verify(engines.constructed().get(0)).close();

            // Enabling after a disable must build a second engine and not reuse the closed one.
            enable();
            assertEquals(2, engines.constructed().size());
        }
    }

    @Test
    public void destroyReleasesTheCameraAndClosesTheEngine() {
        try (MockedConstruction<TouchlessA3D> engines = mockConstruction(TouchlessA3D.class)) {
            enable();
            Camera camera = camera();
            // Tearing the activity down with no disable call must still release the camera and
            // close the engine.
            controller.pause().stop().destroy();
            assertTrue(shadowOf(camera).isReleased());
            verify(engines.constructed().get(0)).close();
        }
    }
}
