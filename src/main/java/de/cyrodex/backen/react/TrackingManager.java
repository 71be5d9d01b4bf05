/*
 * Lets JavaScript turn Adjust tracking on or off through the TrackingManager module.
 */
package de.cyrodex.backen.react;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TrackingManager extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "TrackingManager";

    public TrackingManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TrackingManager";
    }

    @ReactMethod
    public void setTracking(String val) {
        // Only the exact string "true" enables tracking; any other value, such as "TRUE" or "1",
        // disables it, and a null argument throws.
        Log.i(LOG_TAG, "setTracking: " + val.equals("true"));
        Adjust.setEnabled(val.equals("true"));
    }
}
