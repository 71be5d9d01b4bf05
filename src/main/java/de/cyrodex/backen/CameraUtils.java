package de.cyrodex.backen;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public final class CameraUtils {

	private CameraUtils() {
	}

	public static boolean isPreviewSizeSupported(final Camera camera, final Camera.Size size) {
		return camera.getParameters().getSupportedPreviewSizes().contains(size);
	}

	/**
	 * Sets the camera's display orientation for the display's current rotation, as the Android
	 * docs of Camera.setDisplayOrientation give it, and returns it.
	 */
	public static int setCameraDisplayOrientation(final Context context,
			final Camera.CameraInfo info, final Camera camera) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		default: break;
		}
		final int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's image is mirrored.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		return result;
	}
}
