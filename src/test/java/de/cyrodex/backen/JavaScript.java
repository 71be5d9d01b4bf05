package de.cyrodex.backen;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import de.cyrodex.backen.react.BackenPackage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Plays JavaScript's part, which can't run on the JVM: a React context whose JS bridge is a mock,
 * with the modules of the app's own package, and the events that reach JavaScript in emitter.
 */
final class JavaScript {

    final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    final ReactApplicationContext context;
    private final List<NativeModule> modules;

    JavaScript(Activity currentActivity) {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        CatalystInstance bridge = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(emitter).when(bridge).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(bridge);
        context.onHostResume(currentActivity);
        modules = appPackage().createNativeModules(context);
    }

    <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type + " is not created by the app's package");
    }

    /** The app's package, as MainApplication hands it to React Native. */
    private static ReactPackage appPackage() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(
                application.getReactNativeHost(), "getPackages");
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof BackenPackage) {
                return reactPackage;
            }
        }
        throw new AssertionError("MainApplication hands on no BackenPackage");
    }
}
