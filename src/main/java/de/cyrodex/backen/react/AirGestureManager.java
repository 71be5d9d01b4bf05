/*
 * Exposes two JavaScript-callable methods under the name AirGestureManager. They switch air
 * gestures on or off by delegating to the current MainActivity.
 */
package de.cyrodex.backen.react;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.cyrodex.backen.MainActivity;

public class AirGestureManager extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "AirGestureManager";

    public AirGestureManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AirGestureManager";
    }

    @ReactMethod
    public void enableAirGestures() {
        Log.i(LOG_TAG, "Air Gestures ENABLED ");
        // The cast assumes the current activity is a MainActivity. When no activity is attached,
        // the result is null and the call only logs.
        MainActivity mainActivity = (MainActivity) getCurrentActivity();
        if (mainActivity != null) {
            mainActivity.activateAirGestures();
        }
    }

    @ReactMethod
    public void disableAirGestures() {
        Log.i(LOG_TAG, "Air Gestures DISABLED ");
        MainActivity mainActivity = (MainActivity) getCurrentActivity();
        if (mainActivity != null) {
            mainActivity.deactivateAirGestures();
        }
    }
}
