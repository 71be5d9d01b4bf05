/*
 * Bridges native gesture events into JavaScript. The module adds itself to the shared registry
 * when it is constructed. It forwards each gesture string it receives as a device event named
 * after that string, with no payload. It removes itself from the registry when the React instance
 * is torn down.
 */
package de.cyrodex.backen.react;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class A3DGestureModule extends ReactContextBaseJavaModule implements A3DGestureEventListener {

    private static final String LOG_TAG = "com.cyrodex";
    private static final String MODULE_NAME = "GestureEventEmitter";

    public A3DGestureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Because registration happens in the constructor, each module instance receives events
        // until onCatalystInstanceDestroy removes it.
        A3DGestureListenerRegistry.getA3DGestureListenerRegistry().addOnGestureEventListener(this);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        Log.d(MODULE_NAME, "Sending Event: " + eventName);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        A3DGestureListenerRegistry.getA3DGestureListenerRegistry().removeOnGestureEventListener(this);
    }

    @Override
    public void onGestureEvent(String event) {
        Log.d(LOG_TAG, event);
        // The gesture string itself becomes the event name that JavaScript subscribes to; for
        // example, "swipe" is emitted as event "swipe" with null params.
        sendEvent(getReactApplicationContext(), event, null);
    }
}
