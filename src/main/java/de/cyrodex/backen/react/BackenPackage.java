/*
 * Gives React Native the app's native modules, AirGestureManager, A3DGestureModule and
 * TrackingManager, each built on the React context it is passed, and no view managers.
 */
package de.cyrodex.backen.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules for JavaScript.
 */
public class BackenPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new instances. The tests' JavaScript helper returns the first module of
        // a type, so only the first of any duplicate type would be found.
        return Arrays.<NativeModule>asList(
                new AirGestureManager(reactContext),
                new A3DGestureModule(reactContext),
                new TrackingManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
