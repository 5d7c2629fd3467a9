/*
 * Test runner that points Robolectric at the watch build's resource package and manifest in place
 * of the phone's.
 */
package com.bravetor.dial;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

/**
 * Runs the watch program's classes on the watch's own packed manifest: target/wear.ap_ with src/wear/AndroidManifest.xml.
 */
public class WearRunner extends RobolectricTestRunner {
    public WearRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        // The relative paths resolve against the working directory, so the runner expects to start
        // from the project root.
        Properties properties = new Properties();
        properties.setProperty("android_resource_apk", new File("target/wear.ap_").getAbsolutePath());
        properties.setProperty("android_merged_manifest", new File("src/wear/AndroidManifest.xml").getAbsolutePath());
        return properties;
    }
}
