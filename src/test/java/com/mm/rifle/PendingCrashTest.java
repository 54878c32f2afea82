/*
 * Plants an earlier run with java_1 authorized by .auth, java_2 without it, a kept zip and a stray
 * file, then starts Rifle against a server that stores. After drainTasks it checks that the
 * callbacks arrive in order, that the server stored two zips and which files remain on disk.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** Crashes left by an earlier run are uploaded at the next start. */
@RunWith(RobolectricTestRunner.class)
public class PendingCrashTest {

    @Test
    public void authorizedFoldersAndKeptZipsAreUploadedAtInit() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.plantEarlierRun(app);
        TestSupport.Events events = new TestSupport.Events();

        Rifle.init(app, "demo", true, new UserStrategy.Builder().crashCallback(events).build());
        TestSupport.drainTasks();

        assertEquals(Arrays.asList("upload success", "REBOOT_SUCCESS", "upload success", "UPLOAD_ZIP_SUCCESS"), events.list);
        assertEquals(2, server.crashes().size());
        // The kept zip's basic.json is an empty object, so a crashType of 1 shows the first stored
        // zip was built from the planted java_1.
        assertEquals(1, TestSupport.basicJson(server.crashes().get(0)).getInt("crashType"));
        File process = new File(Config.crashDir, "origin/1.0/" + CrashUtils.getProcessName(app));
        // java_1 had .auth and is removed after its upload; java_2 had none and is left untouched.
        assertFalse(new File(process, "java_1").exists());
        assertTrue(new File(process, "java_2").exists());
        // zip/ ends empty, so both the uploaded kept zip and the stray.txt are gone.
        assertArrayEquals(new String[0], CrashUtils.getZipDir().list());
    }
}
