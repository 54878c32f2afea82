/*
 * Uses the same planted run as PendingCrashTest but deletes rifle/origin before init, so the kept
 * zip is the only pending item. The test expects one upload with its two callbacks and an empty
 * zip/ afterwards.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** A kept zip is uploaded at the next start even when origin/ holds no crash. */
@RunWith(RobolectricTestRunner.class)
public class PendingZipTest {

    @Test
    public void keptZipIsUploadedWithAnEmptyOrigin() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.plantEarlierRun(app);
        // Deleting the whole origin tree drops java_1 and java_2 as well, so no REBOOT_* event can
        // appear in the list.
        CrashUtils.deleteDir(new File(app.getFilesDir(), "rifle/origin"));
        TestSupport.Events events = new TestSupport.Events();

        Rifle.init(app, "demo", true, new UserStrategy.Builder().crashCallback(events).build());
        TestSupport.drainTasks();

        assertEquals(Arrays.asList("upload success", "UPLOAD_ZIP_SUCCESS"), events.list);
        assertEquals(1, server.crashes().size());
        assertArrayEquals(new String[0], CrashUtils.getZipDir().list());
    }
}
