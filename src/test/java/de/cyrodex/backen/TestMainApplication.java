package de.cyrodex.backen;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs the app as this class: SoLoader finds no native libraries on the JVM.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
