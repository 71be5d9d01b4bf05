/*
 * Opens a device camera, streams its preview into this SurfaceTexture and hands each frame to a
 * caller-supplied callback. All setup runs inside the constructor: openCamera binds the camera to
 * this texture, prepareCamera fixes preview size, orientation and exposure and queues two frame
 * buffers, then preview starts and the ready callback fires before the constructor returns. Any
 * failure is logged and the constructor returns without calling the ready callback, so
 * getPreviewSize may then return null. Frames arrive through mBufferedPreviewCallback, and release
 * stops and frees the camera.
 */
package de.cyrodex.backen;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.obmero.helper.camera.CameraSurface;
import com.obmero.helper.exception.CameraFailureException;

import java.io.IOException;
import java.util.List;

public class CameraTexture extends SurfaceTexture implements CameraSurface {

	private static final String LOG_TAG = "proximity";
	private Camera.CameraInfo mCameraInfo;
	private final Context mContext;
	private Camera.Size previewSize;
	private int mDisplayOrientation;

	public interface CameraReadyCallback {
		public void onCameraReady(CameraTexture cameraTexture);
	}

	private final Camera.PreviewCallback mPreviewCallback;

	private final CameraReadyCallback mCameraReadyCallback;

	// Buffered preview callback properties
	private byte[][] mBuffers;
	private int mCurrentBuffer;

	private Camera mCamera;

	private final Camera.PreviewCallback mBufferedPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mPreviewCallback != null) {
				mPreviewCallback.onPreviewFrame(data, camera);
			}
			// Buffers go back to the camera in the order 0, 1, 0, …, matching the order
			// prepareCamera first queued them, and only after the forwarding call has returned.
			camera.addCallbackBuffer(mBuffers[mCurrentBuffer]);
			mCurrentBuffer = 1 - mCurrentBuffer;
		}
	};

	public CameraTexture(final int texName,
			final Camera.PreviewCallback previewCallback,
			final CameraReadyCallback cameraReadyCallback,
			final Context context) {
		this(texName, previewCallback, cameraReadyCallback, context, false);
	}

	public CameraTexture(final int texName,
			final Camera.PreviewCallback previewCallback,
			final CameraReadyCallback cameraReadyCallback,
			final Context context,
			final boolean singleBufferMode) {
		super(texName, singleBufferMode);
		mPreviewCallback = previewCallback;
		mCameraReadyCallback = cameraReadyCallback;
		mContext = context;

		try {
			openCamera();
		} catch (CameraFailureException e) {
			Log.e(LOG_TAG, "Camera could not be created! - "+e.getMessage());
			return;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Camera could not be created! - "+e.getMessage());
			return;

		}

		try {
			prepareCamera();
		} catch (CameraFailureException e) {
			Log.e(LOG_TAG, "Could not prepare Camera! - "+e.getMessage());
			// The camera was opened, so it is released and nulled here to keep release() from
			// stopping it a second time.
			mCamera.release();
			mCamera = null;
			return;
		}

		mCamera.startPreview();
		// Runs on the constructor's thread before it returns, so the callback sees a prepared
		// texture while the caller's own assignment of the new object has not happened yet.
		mCameraReadyCallback.onCameraReady(this);
	}

	private void openCamera() throws CameraFailureException, IOException {
		int frontCameraId = 1;
		int rearCameraId = 0;
		// Front id 1 is tried first; any RuntimeException from Camera.open moves on to rear id 0,
		// and only a second failure becomes CameraFailureException.
		int cameraId = frontCameraId;
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException rteFront) {
			Log.w(LOG_TAG, "Warning! We could not open camera with id "+cameraId+", will try "+rearCameraId);
			cameraId = rearCameraId;
			try {
				mCamera = Camera.open(cameraId);
			} catch (RuntimeException rteRear) {
				Log.e(LOG_TAG, "Could not open any cameras");
				throw new CameraFailureException(rteRear);
			}
		}

		mCameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, mCameraInfo);
		mCamera.setPreviewTexture(this);
	}

	private void prepareCamera() throws CameraFailureException {
		Camera.Parameters params = mCamera.getParameters();

		previewSize = params.getPreviewSize();
        // previewSize is read from params, so if setSupportedPreviewSize finds no match, both keep
        // this default size.
        if (!CameraUtils.isPreviewSizeSupported(mCamera, previewSize)) {
			Log.w(LOG_TAG, "Could not set default size! - unsupported preview size set!");
			setSupportedPreviewSize(params);
		}
        mDisplayOrientation = CameraUtils.setCameraDisplayOrientation(mContext, mCameraInfo, mCamera);

		// Disable exposure compensation.
		params.setExposureCompensation(0);
		try {
			mCamera.setParameters(params);
		} catch (RuntimeException rte) {
			throw new CameraFailureException(rte);
		}

		// Set buffer callbacks after the preview size have been set.
		final int bufferNumber = 2;
		// Rounding bits up to whole bytes: a 12-bit format at 640x480 gives ceil(12/8) = 2 bytes
		// per pixel and 640*480*2 = 614400 bytes per buffer, above the 460800 such a frame needs.
		final int bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
		final int bytesPerPixel = (int) Math.ceil(bitsPerPixel / 8f);
		final int bufferSize = previewSize.width * previewSize.height * bytesPerPixel;
		mBuffers = new byte[bufferNumber][bufferSize];
		mCurrentBuffer = 0;
		mCamera.addCallbackBuffer(mBuffers[0]);
		mCamera.addCallbackBuffer(mBuffers[1]);
		mCamera.setPreviewCallbackWithBuffer(mBufferedPreviewCallback);
	}

	private void setSupportedPreviewSize(Camera.Parameters params) {
		// Pick the first supported preview size whose dimensions are multiples of 160x120.
		List<Camera.Size> supportedPreviewSizes = params
				.getSupportedPreviewSizes();

		// Sizes are tried in list order: 640x480 is taken (640 % 160 = 0, 480 % 120 = 0) while
		// 176x144 is skipped; with no match nothing changes.
		for (int i = 0; i < supportedPreviewSizes.size(); i++) {
			if (supportedPreviewSizes.get(i).width % 160 == 0
					&& supportedPreviewSizes.get(i).height % 120 == 0) {
				params.setPreviewSize(supportedPreviewSizes.get(i).width,
						supportedPreviewSizes.get(i).height);
				previewSize = params.getPreviewSize();
				break;
			}
		}
	}

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	public int getCameraSensorOrientation() {
		return mCameraInfo!=null?mCameraInfo.orientation:0;
	}

	@Override
	public int getCameraDisplayOrientation() {
		return mDisplayOrientation;
	}

	@Override
	public void release() {
		super.release();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

}
