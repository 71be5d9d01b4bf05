/*
 * Robolectric tests of what the activity and the tracking module pass on. Resuming emits "resumed"
 * to JavaScript only while the camera permission is granted and React Native holds a context. A
 * configuration change is broadcast to the same activity instance, and setTracking turns Adjust on
 * or off from a string.
 */
package de.cyrodex.backen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.adjust.sdk.Adjust;

import de.cyrodex.backen.react.TrackingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private JavaScript js;

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Resumes without a React context: nothing to emit to, and no failure.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The helper's emitter records every event sent to JavaScript.
        js = new JavaScript(controller.get());
    }

    @Test
    public void resumeEmitsResumedWithTheCameraPermissionAndAReactContext() {
        // RN's instance manager keeps the context that its JS bridge would have made.
        ReflectionHelpers.setField(((MainApplication) application).getReactNativeHost().getReactInstanceManager(),
                "mCurrentReactContext", js.context);
        // The first resume ran before the context was set, so this second pause and resume is the
        // one expected to emit.
        controller.pause().resume();
        verify(js.emitter).emit("resumed", null);

        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        // The earlier verify already accounts for the first "resumed", so this check fails on any
        // emission from the resume without permission.
        verifyNoMoreInteractions(js.emitter);
    }

    @Test
    public void orientationChangeIsBroadcastWithoutRecreatingTheActivity() {
        MainActivity activity = controller.get();
        // The landscape qualifier changes the configuration that configurationChange delivers to
        // the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The same instance shows that the activity handled the change itself and was not
        // recreated.
        assertSame(activity, controller.get());
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // The latest broadcast is the one the change sent, with its new configuration under
        // "newConfig".
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", intent.getAction());
        Configuration newConfig = intent.getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, newConfig.orientation);
    }

    @Test
    public void trackingIsOnOnlyForExactlyTrue() {
        TrackingManager tracking = js.module(TrackingManager.class);
        tracking.setTracking("true");
        assertTrue(Adjust.isEnabled());
        // The match is case-sensitive: "TRUE" turns tracking off.
        tracking.setTracking("TRUE");
        assertFalse(Adjust.isEnabled());
    }
}
