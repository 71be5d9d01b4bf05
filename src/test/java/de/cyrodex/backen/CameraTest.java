/*
 * Robolectric tests of CameraTexture and ImageRotationHandler. A CameraTexture opens the front
 * camera, or the back camera if that fails. It sets the camera's display orientation, recycles
 * preview buffers and replaces an unsupported preview size. The rotation handler turns
 * accelerometer readings into the engine's Rotate values. setUp gives the front camera, id 1, a
 * sensor orientation of 270 and the back camera, id 0, one of 90. It also adds an accelerometer,
 * whose listener release has to remove.
 */
package de.cyrodex.backen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.obmero.helper.integration.ImageRotationHandler;
import com.obmero.touchless_a3d.TouchlessA3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Camera.PreviewCallback previewCallback = mock(Camera.PreviewCallback.class);
    private final CameraTexture.CameraReadyCallback cameraReadyCallback = mock(CameraTexture.CameraReadyCallback.class);
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        AirGesturesTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        AirGesturesTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static Camera camera(CameraTexture cameraTexture) {
        return ReflectionHelpers.getField(cameraTexture, "mCamera");
    }

    @Test
    public void opensTheFrontCameraOrFallsBackToTheBackCamera() {
        CameraTexture front = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        assertEquals(270, front.getCameraSensorOrientation());
        // Releasing frees camera 1 before the next CameraTexture opens a camera.
        front.release();

        // CALLS_REAL_METHODS keeps Camera's other statics working; only open(1) throws, so the
        // back camera with orientation 90 is taken.
        try (MockedStatic<Camera> cameras = mockStatic(Camera.class, CALLS_REAL_METHODS)) {
            cameras.when(() -> Camera.open(1)).thenThrow(new RuntimeException("no camera 1"));
            CameraTexture back = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
            assertEquals(90, back.getCameraSensorOrientation());
            assertTrue(shadowOf(camera(back)).isPreviewing());
        }
        // The ready callback must run for the fallback camera as well as for the first one.
        verify(cameraReadyCallback, times(2)).onCameraReady(any(CameraTexture.class));
    }

    @Test
    public void displayOrientationFollowsTheDisplayRotationAndTheCameraFacing() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        CameraTexture front = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        // Display rotation 180 with the front camera at 270 gives (360 - (270 + 180) % 360) % 360
        // = (360 - 90) % 360 = 270, as in CameraUtils.setCameraDisplayOrientation.
        assertEquals(270, front.getCameraDisplayOrientation());
        assertEquals(270, shadowOf(camera(front)).getDisplayOrientation());
        front.release();

        // Camera 1 becomes back-facing, so the other branch applies: (270 - 180 + 360) % 360 = 90.
        AirGesturesTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 270);
        CameraTexture back = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        assertEquals(90, back.getCameraDisplayOrientation());
        assertEquals(90, shadowOf(camera(back)).getDisplayOrientation());
    }

    @Test
    public void framesGoToThePreviewCallbackAndTheirBuffersBackToTheCamera() {
        CameraTexture cameraTexture = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        Camera camera = camera(cameraTexture);
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        byte[] frame = new byte[4];
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);

        verify(previewCallback, times(2)).onPreviewFrame(frame, camera);
        // Two buffers are added at start and one is handed back after each frame. The third and
        // fourth entries are the first two again, so each frame's buffer returns to the camera.
        assertEquals(4, buffers.size());
        assertSame(buffers.get(0), buffers.get(2));
        assertSame(buffers.get(1), buffers.get(3));

        cameraTexture.release();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        // A second release must not throw.
        cameraTexture.release();
    }

    @Test
    public void anUnsupportedDefaultPreviewSizeIsReplaced() {
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(176, 144);
        shadowOf(parameters).addSupportedPreviewSize(320, 240);
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        // 100x100 is not among the three supported sizes. CameraTexture is expected to replace it
        // with 320x240.
        parameters.setPreviewSize(100, 100);
        camera.setParameters(parameters);
        // As on a device, each getParameters() hands out a copy.
        Camera device = spy(camera);
        doAnswer(call -> {
            // Parameters has a constructor taking the Camera, called by reflection; unflatten
            // copies every setting from the flattened string.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ClassParameter.from(Camera.class, camera));
            copy.unflatten(camera.getParameters().flatten());
            return copy;
        }).when(device).getParameters();

        Camera.Size size;
        try (MockedStatic<Camera> cameras = mockStatic(Camera.class, CALLS_REAL_METHODS)) {
            cameras.when(() -> Camera.open(1)).thenReturn(device);
            size = new CameraTexture(42, previewCallback, cameraReadyCallback, context).getPreviewSize();
        }
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        assertEquals(size, camera.getParameters().getPreviewSize());
    }

    /** Turns the device to the given orientation in degrees, or lays it flat for -1. */
    private void orient(int degrees) {
        // Gravity of 9.8 is split between x and y. At 0 degrees the values are (0, 9.8, 0),
        // upright; at 90 degrees they are about (-9.8, 0, 0). For -1, all of it lies on z.
        double radians = Math.toRadians(degrees);
        float[] values = degrees < 0 ? new float[] {0, 0, 9.8f}
                : new float[] {(float) (-9.8 * Math.sin(radians)), (float) (9.8 * Math.cos(radians)), 0};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
    }

    @Test
    public void rotationOfTheBackCameraOnAPortraitDisplay() {
        CameraTexture cameraTexture = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        ImageRotationHandler rotationHandler = new ImageRotationHandler(context, cameraTexture, false);
        // No reading has arrived yet, and the handler starts at DO_NOT_ROTATE.
        assertEquals(TouchlessA3D.Rotate.DO_NOT_ROTATE, rotationHandler.getRotation());

        orient(0);
        assertEquals(TouchlessA3D.Rotate.ROTATE_90, rotationHandler.getRotation());
        orient(270);
        assertEquals(TouchlessA3D.Rotate.DO_NOT_ROTATE, rotationHandler.getRotation());
        orient(90);
        assertEquals(TouchlessA3D.Rotate.ROTATE_180, rotationHandler.getRotation());
        // Lying flat gives no direction, and the last rotation, ROTATE_180, stays.
        orient(-1);
        assertEquals(TouchlessA3D.Rotate.ROTATE_180, rotationHandler.getRotation());
    }

    @Test
    public void rotationOfTheFrontCameraOnAPortraitDisplayAsTheReadmeShows() {
        CameraTexture cameraTexture = new CameraTexture(42, previewCallback, cameraReadyCallback, context);
        // With true as the third argument, the same readings give other rotations than with false:
        // ROTATE_270 before any reading, ROTATE_180 at 270 degrees and DO_NOT_ROTATE at 90.
        ImageRotationHandler rotationHandler = new ImageRotationHandler(context, cameraTexture, true);
        TouchlessA3D.Rotate rotate = rotationHandler.getRotation();
        assertEquals(TouchlessA3D.Rotate.ROTATE_270, rotate);

        orient(270);
        assertEquals(TouchlessA3D.Rotate.ROTATE_180, rotationHandler.getRotation());
        orient(90);
        assertEquals(TouchlessA3D.Rotate.DO_NOT_ROTATE, rotationHandler.getRotation());
        rotationHandler.release();
        // release must unregister the handler's accelerometer listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
