package com.obmero.touchless_a3d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obmero.touchless_a3d.exception.DeadInstanceException;
import com.obmero.touchless_a3d.exception.LicenseNotValidException;
import com.obmero.touchless_a3d.exception.LicenseServerUnavailableException;
import com.obmero.touchless_a3d.gesture.Gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Touchless A3D gesture engine, which can't be had here. Its licence check always
 * refuses: the constructor throws LicenseServerUnavailableException without a network connection and
 * LicenseNotValidException with one, whatever else it is given.
 */
public class TouchlessA3D {

	public enum Rotate {
		DO_NOT_ROTATE, ROTATE_90, ROTATE_180, ROTATE_270
	}

	private final List<Gesture> mGestures = new ArrayList<>();
	private boolean mClosed;

	public TouchlessA3D(final int width, final int height, final Context context)
			throws LicenseNotValidException, LicenseServerUnavailableException {
		final NetworkInfo network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new LicenseServerUnavailableException("The licence server can't be reached.");
		}
		throw new LicenseNotValidException("The licence was refused.");
	}

	public void handleImage(final long timestamp, final byte[] imageData, final Rotate rotate) {
		checkAlive();
	}

	public void registerGesture(final Gesture gesture) {
		checkAlive();
		mGestures.add(gesture);
	}

	public void close() {
		mClosed = true;
	}

	private void checkAlive() {
		if (mClosed) {
			throw new DeadInstanceException("This instance is closed.");
		}
	}
}
