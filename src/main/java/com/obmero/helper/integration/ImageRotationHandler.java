package com.obmero.helper.integration;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.obmero.helper.camera.CameraSurface;
import com.obmero.touchless_a3d.TouchlessA3D;

public class ImageRotationHandler {

	private static final String LOG_TAG = "ImageRotationHandler";

	private final Context mContext;
	private final CameraSurface mCameraSurface;
	/** True if the display orientation for your natural orientation is portrait. */
	private boolean mIsNaturalOrientationPortrait = true;

	/** 
	 * True if the front camera is used. (Set this value in 
	 * the constructor. This value can not be set later.)
	 */
	private final boolean mUseFrontFacingCamera;
	private TouchlessA3D.Rotate mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE;
	private final CameraOrientationHandler mCameraOrientationHandler;

	/**
	 * Creates an ImageRotationHandler.
	 * @param context Used to get the WindowManager, which is needed to operate this class.
	 * @param cameraSurface used by ImageRotationHandler and this is set in 
	 * constructor because it can not be set later.
	 * @param useFrontCamera Set this to true if the front camera is used or false 
	 * otherwise. (This value can not be changed later.)
	 */
	public ImageRotationHandler(final Context context, final CameraSurface cameraSurface,
			final boolean useFrontCamera) {
		mContext = context;
		mCameraSurface = cameraSurface;
		mUseFrontFacingCamera = useFrontCamera;
		// Must run before presetRotation, which reads mIsNaturalOrientationPortrait.
		setNaturalScreenOrientation();
		// A back camera keeps DO_NOT_ROTATE until the first orientation event arrives.
		if (mUseFrontFacingCamera) {
			presetRotation();
		}
		// Created after mCameraSurface is assigned because its callbacks read it.
		mCameraOrientationHandler = new CameraOrientationHandler(context, SensorManager.SENSOR_DELAY_NORMAL);
		if (mCameraOrientationHandler.canDetectOrientation()) {
			Log.i(LOG_TAG, "Can DetectOrientation");
			mCameraOrientationHandler.enable();
		} else {
			Log.e(LOG_TAG, "Can't DetectOrientation");	
		}
	}

	public TouchlessA3D.Rotate getRotation() {
		return mRotate;
	}

	/**
	 * Stops following the device's orientation; call it when the screen closes.
	 */
	public void release() {
		mCameraOrientationHandler.disable();
	}

	private class CameraOrientationHandler extends OrientationEventListener {

		public CameraOrientationHandler(final Context context, final int rate) {
			super(context, rate);
		}

		/* (non-Javadoc)
		 * Called if orientation needs to be changed.
		 * @see android.view.OrientationEventListener#onOrientationChanged(int)
		 */
		@Override
		public void onOrientationChanged(final int orientationDegrees) {
			// The listener reports ORIENTATION_UNKNOWN when the device lies flat; the previous
			// rotation is then kept.
			if (orientationDegrees != OrientationEventListener.ORIENTATION_UNKNOWN) {
				final int displayRotation = mCameraSurface.getCameraDisplayOrientation();
				// Adding 360 keeps the sum non-negative for readings 0..359. Example: orientation
				// 30 with display orientation 90 gives (360 - 30 + 90) % 360 = 60.
				final int imageRotation = (360 - orientationDegrees + displayRotation) % 360;
				setRotation(imageRotation);
			}
		}
	}
	
	/**
	 * Calculates and sets the the natural orientation for the Android device.
	 */
	@SuppressWarnings("deprecation")
	private void setNaturalScreenOrientation() {
		final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();
		
		final DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Rotation 0 or 180 shows the natural dimensions, while 90 or 270 swaps them. Example:
		// 1080x1920 at ROTATION_0, or 1920x1080 at ROTATION_90, both mean portrait. Square
		// displays count as landscape.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
			Log.i(LOG_TAG, "Natural Orientation is: Portrait");
			mIsNaturalOrientationPortrait = true;
		} else {
			Log.i(LOG_TAG, "Natural Orientation is: Landscape");
			mIsNaturalOrientationPortrait = false;
		}
	}

	/**
	 * Sets the image rotation to the proper values.
	 */
	@SuppressWarnings("deprecation")
	private void presetRotation() {
		final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();

		switch (rotation) {
		case Surface.ROTATION_0: // Portrait when mIsNaturalOrientationPortrait is true.
			
			if (mIsNaturalOrientationPortrait) {
				mRotate = TouchlessA3D.Rotate.ROTATE_270;
			} else {
				mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE;
			}
			break;
		case Surface.ROTATION_90: // Portrait when mIsNaturalOrientationPortrait is false.
			
			if (mIsNaturalOrientationPortrait) {
				mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE;	
			} else {
				mRotate = TouchlessA3D.Rotate.ROTATE_90;
			}
			break;
		case Surface.ROTATION_180: // Upside-down portrait when mIsNaturalOrientationPortrait is true.
			if (mIsNaturalOrientationPortrait) {
				mRotate = TouchlessA3D.Rotate.ROTATE_90;
			} else {
				mRotate = TouchlessA3D.Rotate.ROTATE_180;
			}
			break;
		case Surface.ROTATION_270: // Upside-down portrait when mIsNaturalOrientationPortrait is false.
			if (mIsNaturalOrientationPortrait) {
				mRotate = TouchlessA3D.Rotate.ROTATE_180;	
			} else {
				mRotate = TouchlessA3D.Rotate.ROTATE_270;
			}
			break;
		// Unknown rotation values leave mRotate unchanged.
		default:
			break;
		}
	}

	/**
	 * Gets the current orientation with respect to its natural orientation and sets the image rotation to the proper values.
	 * @param rotation is the orientation.
	 */
	private void setRotation(final int rotation) {
		// Splits the circle into 90-degree sectors centred on 90, 180 and 270; readings from 315
		// through 44 fall to the final else. Boundaries belong to the higher sector, so 135 maps
		// like 180.
		if (rotation >= 45 && rotation < 315) {
			if (rotation < 135) {
				// Portrait-natural devices and the front camera share this result;
				// landscape-natural back-camera devices get the opposite turn.
				if (mIsNaturalOrientationPortrait || mUseFrontFacingCamera) {
					mRotate = TouchlessA3D.Rotate.ROTATE_90;
				} else {
					mRotate = TouchlessA3D.Rotate.ROTATE_270;
				}
			} else if (rotation < 225) {
				// Here the front camera takes the 180 result even on portrait-natural devices.
				if (mIsNaturalOrientationPortrait && !mUseFrontFacingCamera) {
					mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE;
				} else {
					mRotate = TouchlessA3D.Rotate.ROTATE_180;	
				}
			} else {
				if (mIsNaturalOrientationPortrait || mUseFrontFacingCamera) {
					mRotate = TouchlessA3D.Rotate.ROTATE_270;
				} else {
					mRotate = TouchlessA3D.Rotate.ROTATE_90;
				}
			}
		} else if (mIsNaturalOrientationPortrait && !mUseFrontFacingCamera) {
			mRotate = TouchlessA3D.Rotate.ROTATE_180;
		} else {
			mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE;
		}
	}
}
