/*
 * Hosts the React Native app and drives camera-based swipe detection for it. Once camera
 * permission is granted, activateAirGestures builds a CameraTexture whose ready callback starts a
 * background task that creates the TouchlessA3D engine at the preview size; back on the main
 * thread the engine is stored, loaded with the gesture from the swipe.json asset and given a
 * GestureListener. Preview frames reach the engine only after that store, and left or right swipe
 * events are passed as strings to every listener in A3DGestureListenerRegistry.
 * deactivateAirGestures and onDestroy release the camera and close the engine.
 */
package de.cyrodex.backen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.obmero.touchless_a3d.TouchlessA3D;
import com.obmero.touchless_a3d.exception.LicenseNotValidException;
import com.obmero.touchless_a3d.exception.LicenseServerUnavailableException;
import com.obmero.touchless_a3d.gesture.Event;
import com.obmero.touchless_a3d.gesture.Gesture;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.cyrodex.backen.react.A3DGestureEventListener;
import de.cyrodex.backen.react.A3DGestureListenerRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class MainActivity extends ReactActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1;
    private static final String LOG_TAG = "com.cyrodex";
    private TouchlessA3D mTouchlessA3D;
    private CameraTexture mCameraTexture;
    private TouchlessTask mTouchlessTask;

    /**
     * Applied to every frame; replaced by initCameraSensorOrientationAdjustment each time
     * activation runs.
     */
    private TouchlessA3D.Rotate mRotate = TouchlessA3D.Rotate.ROTATE_270;

    private boolean enableAirgestures = false;
    /**
     * Event texts compared with Event.getText() in GestureListener.
     */
    public static final String SWIPE_LEFT_FOUND = "swipe_left_found";

    public static final String SWIPE_RIGHT_FOUND = "swipe_right_found";

    public static final String SWIPE_LOST = "swipe_lost";
    private Gesture gesture;


    private final CameraTexture.CameraReadyCallback mCameraReadyCallback = new CameraTexture.CameraReadyCallback() {

        @Override
        public void onCameraReady(CameraTexture cameraTexture) {
            Log.d(LOG_TAG, "CameraReadyCallback signal received...");
            // Assigned before the engine task starts, as the task reads its preview size.
            mCameraTexture = cameraTexture;
            startTouchlessEngine();
        }

    };

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(final byte[] imageData, final Camera camera) {
            // Frames arriving before onPostExecute stores the engine, or after it is closed and
            // nulled, are dropped; each carries the wall-clock time in milliseconds as its
            // timestamp.
            if (mTouchlessA3D != null) {
                mTouchlessA3D.handleImage(System.currentTimeMillis(), imageData, mRotate);
            }
        }
    };

    /**
     * Shows a one-button alert with the given string resource; OK only dismisses it.
     */
    private void showLicDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The engine is stored first, so preview frames are processed even when the gesture file
     * cannot be read and no gesture gets registered.
     */
    private void initializeTouchlessA3D(TouchlessA3D touchlessA3D) {
        this.mTouchlessA3D = touchlessA3D;
        String filename = "swipe.json";
		String json = null;
        try (InputStream is = getAssets().open(filename)) {
            // The \A delimiter makes the whole stream one token; an empty asset has no token, so
            // next() throws NoSuchElementException and json stays null.
            json = new Scanner(is).useDelimiter("\\A").next();
        } catch (IOException | NoSuchElementException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        if(json != null){

            GestureListener listener = new GestureListener();
            gesture = new Gesture(json);
            gesture.registerListener(listener);
            mTouchlessA3D.registerGesture(gesture);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With permission already held, activation does not start here; it waits for a call to
        // activateAirGestures.
        if(!isCameraPermissionGranted()) {
            requestPermissions(REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
        } else {
            enableAirgestures = true;
        }
    }

    private boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions(int requestCode) {
        // Asks only while the permission is still missing, so a call after granting does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, requestCode);
        }
    }

    private void showRationalDialog(String message,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnClickListener cancelClickListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), okClickListener)
                .setNegativeButton(getString(android.R.string.cancel), cancelClickListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only the first result is checked, as only CAMERA is requested; a denial or an empty
        // result from an interrupted request leaves air gestures off.
        if (grantResults.length > 0 && requestCode == REQUEST_CODE_ASK_PERMISSIONS_CAMERA){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && isCameraPermissionGranted()){
                this.enableAirgestures = true;
                activateAirGestures();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isCameraPermissionGranted()) {
            ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
            // Without a current React context the event is skipped, not queued; otherwise
            // JavaScript receives a resumed event with no payload.
            if(reactContext == null) {
                Log.d("NNavigator", "reactContext is null");
            } else {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("resumed", null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraTexture != null) {
            mCameraTexture.release();
        }
        if (mTouchlessA3D != null) {
            mTouchlessA3D.close();
            mTouchlessA3D = null;
        }
    }

    private void startTouchlessEngine(){
        // At most one engine task per activation; deactivateAirGestures clears mTouchlessTask so a
        // later activation can start another.
        if (mTouchlessTask == null) {
            mTouchlessTask = new TouchlessTask();
            mTouchlessTask.execute();
        }
    }

    private class TouchlessTask extends AsyncTask<Void, Void, TouchlessA3D> {

        /**
         * Set only when a license exception is caught, then shown by onPostExecute.
         */
        private int errorResId;

        @Override
        protected TouchlessA3D doInBackground(Void... v) {
            TouchlessA3D touchlessA3D = null;

            try {
                // Construction runs off the main thread; either license exception leaves the
                // result null, which onPostExecute turns into the dialog.
                touchlessA3D = new TouchlessA3D(
                        mCameraTexture.getPreviewSize().width,
                        mCameraTexture.getPreviewSize().height,
                        getApplicationContext());
            } catch (LicenseNotValidException e) {
                errorResId = R.string.license_denied_dialog_message;
            } catch (LicenseServerUnavailableException e) {
                errorResId = R.string.license_connection_dialog_message;
            }

            return touchlessA3D;
        }

        @Override
        protected void onCancelled(TouchlessA3D result) {
            // If the task was cancelled after creating an instance, close it here.
            if(result != null) {
                result.close();
            }
        }

        @Override
        protected void onPostExecute(TouchlessA3D result) {
            // Runs on the main thread, and only if the task was not cancelled.
            if (result != null) {
                initializeTouchlessA3D(result);
            } else {
                showLicDialog(errorResId);
            }
        }
    }

    private class GestureListener implements Gesture.Listener {
        @Override
        public void onEvent(Event event) {
            String eventName = event.getText();

            // Event text must equal a constant exactly; a match fires once per registry listener,
            // while swipe_lost and any other text is only logged.
            if(eventIsOfType(event, SWIPE_LEFT_FOUND)) {
                Log.d(LOG_TAG, "GestureListener signal received " + eventName + "...");
                for (A3DGestureEventListener a3DGestureEventListener : A3DGestureListenerRegistry.getA3DGestureListenerRegistry().getListeners()) {
                    a3DGestureEventListener.onGestureEvent("left");
                }

            }else if(eventIsOfType(event, SWIPE_RIGHT_FOUND)){
                Log.d(LOG_TAG, "GestureListener signal received " + eventName + "...");
                for (A3DGestureEventListener a3DGestureEventListener : A3DGestureListenerRegistry.getA3DGestureListenerRegistry().getListeners()) {
                    a3DGestureEventListener.onGestureEvent("right");
                }

            }else{
                Log.i(LOG_TAG, "GestureListener signal received " + eventName + "...");
            }

        }
    }


    private boolean eventIsOfType(Event event, String eventString) {
        return event.getText().equals(eventString);
    }


    private void initCameraSensorOrientationAdjustment()
    {
        // On a texture whose camera failed to open this is 0, giving DO_NOT_ROTATE.
        int cameraSensorOrientation = mCameraTexture.getCameraSensorOrientation();
        Log.i(LOG_TAG, "Initializing gesture detection for camera sensor orientation: " + cameraSensorOrientation);
        switch (cameraSensorOrientation)
        {
            // Sensor angle maps to the matching rotation, e.g. 270 gives ROTATE_270; any other
            // angle keeps the current mRotate.
            case   0 : mRotate = TouchlessA3D.Rotate.DO_NOT_ROTATE; break;
            case  90 : mRotate = TouchlessA3D.Rotate.ROTATE_90; break;
            case 180 : mRotate = TouchlessA3D.Rotate.ROTATE_180; break;
            case 270 : mRotate = TouchlessA3D.Rotate.ROTATE_270; break;
            default  : break;
        }
    }

    public void activateAirGestures() {
        if(isCameraPermissionGranted()) {
            // The constructor opens the camera and, on success, assigns mCameraTexture and calls
            // startTouchlessEngine synchronously through the ready callback.
            this.mCameraTexture = new CameraTexture(42, mPreviewCallback, mCameraReadyCallback, getApplicationContext());
            // Runs after the constructor has started the engine task but, when called on the main
            // thread, before onPostExecute can store the engine, so no frame is handled with the
            // old mRotate.
            initCameraSensorOrientationAdjustment();
        } else {
            // Without permission this only asks; onRequestPermissionsResult calls
            // activateAirGestures again once it is granted.
            requestPermissions(REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
        }

    }

    public void deactivateAirGestures() {
        if (this.mCameraTexture != null) {
            // mCameraTexture itself is not cleared here; the next activateAirGestures replaces it
            // with a new texture.
            this.mCameraTexture.release();
        }
        if (mTouchlessA3D != null) {
            mTouchlessA3D.close();
            mTouchlessA3D = null;
        }
        // A task still running closes its engine in onCancelled. Cleared so that a later
        // activateAirGestures can create a new engine.
        if (mTouchlessTask != null) {
            mTouchlessTask.cancel(false);
        }
        mTouchlessTask = null;
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "cyrodexBackenApp";
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards every configuration change as a broadcast with action onConfigurationChanged
        // and the Configuration under the newConfig extra.
        Intent configurationIntent = new Intent("onConfigurationChanged");
        configurationIntent.putExtra("newConfig", newConfig);
        this.sendBroadcast(configurationIntent);
    }
}
