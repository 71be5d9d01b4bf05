package com.obmero.helper.camera;

/**
 * A surface that shows a camera's preview.
 */
public interface CameraSurface {

	/** The display orientation set for the camera, in degrees: 0, 90, 180 or 270. */
	int getCameraDisplayOrientation();
}
