/*
 * Runs Rifle.init as if in a second process named after the package with ":remote" appended, and
 * expects that process to send one start report and leave pending crashes alone. After the earlier
 * run is planted and tasks are drained, the server has seen no /uploadCrash request and the kept
 * zip is still in zip/.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** Outside the main process: a start report only, no upload of pending crashes. */
@RunWith(RobolectricTestRunner.class)
public class NonMainProcessTest {

    @Test
    public void otherProcessReportsItsStartOnly() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.plantEarlierRun(app);

        Rifle.init(app, "demo", true, null, app.getPackageName() + ":remote");
        TestSupport.drainTasks();
        // Staying away 31 seconds, past the 30 s limit used in StartReportTest, still leaves one
        // start report, so coming back from the background sends nothing in this process.
        StartReportTest.backgroundFor(Robolectric.buildActivity(Activity.class).setup(), 31);

        assertEquals(1, server.starts().size());
        assertEquals(0, server.crashRequests());
        assertTrue(new File(Config.crashDir, "zip/java_9_kept.zip").exists());
    }
}
