/*
 * Calls Rifle.init twice on the same application. The first call must fill Config, take the
 * strategy CrashRecorder.getStrategy gives for the app with both collectors on, and install a new
 * default uncaught exception handler. The second call, with other arguments, must change none of
 * this.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rifle.init as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class RifleTest {

    @Test
    public void initFillsConfigOnceWithTheDefaultStrategy() {
        Application app = RuntimeEnvironment.getApplication();
        // Captured before init so the test can tell that init replaced the default handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        Rifle.init(app, "demo", true);

        assertTrue(Config.initialized);
        assertEquals("demo", Config.appId);
        assertSame(app, Config.context);
        assertTrue(Config.printConsole);
        assertEquals(new File(app.getFilesDir(), "rifle").getAbsolutePath(), Config.crashDir);
        assertTrue(Config.crashInfo.getStartTimeMillis() > 0);
        assertSame(CrashRecorder.getStrategy(app), Config.strategy);
        assertTrue(Config.strategy.isEnableJavaCollector() && Config.strategy.isEnableNativeCollector());
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(before, installed);

        UserStrategy other = new UserStrategy.Builder().build();
        // This second init passes a different app id, console flag, strategy and process name, and
        // every one of them must be ignored, as the asserts below check field by field.
        Rifle.init(app, "other", false, other, "");

        assertEquals("demo", Config.appId);
        assertSame(CrashRecorder.getStrategy(app), Config.strategy);
        assertTrue(Config.printConsole);
        // The handler is still the same object, so the second init did not install another one.
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
