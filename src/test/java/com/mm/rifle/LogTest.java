/*
 * Checks how RifleLog lines flow into Config.logBuffer, then into numbered log files, and finally
 * into the crash zip. The first test logs 150 lines, crashes, and reads every log_ entry of the
 * zip the server received. The other two drive the buffer and CrashRecorder.saveLog directly and
 * need no init.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** The app's log lines are buffered, written to files and go with a crash. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void logLinesGoWithTheCrashAndThenStartAFreshFolder() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        // The third argument false leaves console output off; buffering for upload does not depend
        // on it.
        Rifle.init(RuntimeEnvironment.getApplication(), "demo", false);
        TestSupport.drainTasks();
        for (int i = 0; i < 150; i++) {
            RifleLog.i("app", "line " + i);
        }
        TestSupport.crashOnThread("crashing-thread");

        TestSupport.waitFor(() -> server.crashes().size() == 1);
        StringBuilder logs = new StringBuilder();
        try (ZipFile zip = new ZipFile(server.crashes().get(0))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.startsWith("crash/logs/log_")) {
                    logs.append(TestSupport.entry(server.crashes().get(0), name));
                }
            }
        }
        for (int i = 0; i < 150; i++) {
            assertTrue("line " + i, logs.toString().contains("|I|line " + i + "\n"));
        }

        // After the crash the log folder starts over, so these 100 new lines all land in one new
        // file.
        for (int i = 0; i < 100; i++) {
            RifleLog.e("app", "after " + i);
        }
        TestSupport.drainTasks();
        File[] fresh = CrashUtils.getLogDir().listFiles();
        assertEquals(1, fresh.length);
        assertTrue(new String(Files.readAllBytes(fresh[0].toPath())).contains("|E|after 0\n"));
    }

    @Test
    public void onlyLevelsAboveTheUploadLevelAreBuffered() {
        // Emptying the buffer first drops lines left behind by other tests.
        Config.logBuffer.drainBuffer();
        RifleLog.setUploadLevel(RifleLog.LogLevel.I);
        try {
            RifleLog.d("app", "debug");
            RifleLog.i("app", "info");
            RifleLog.w("app", "warn");
            RifleLog.e("app", "error", new Exception("x"));
        } finally {
            RifleLog.setUploadLevel(RifleLog.LogLevel.V);
        }
        String buffered = Config.logBuffer.drainBuffer();
        assertTrue(buffered.contains("|W|warn\n") && buffered.contains("|E|error\njava.lang.Exception: x"));
        assertTrue(!buffered.contains("debug") && !buffered.contains("info"));
    }

    @Test
    public void logFilesRotateDroppingTheOldest() throws Exception {
        // A new temp folder, so log files from earlier runs do not count.
        Config.crashDir = Files.createTempDirectory("rifle").toString();
        for (int i = 1; i <= 12; i++) {
            // With 10 as the first argument, 12 saves leave 10 files, log_3 through log_12.
            CrashRecorder.saveLog(10, "entry " + i);
        }
        String[] names = CrashUtils.getLogDir().list();
        java.util.Arrays.sort(names);
        assertEquals(10, names.length);
        // Names sort as strings, so log_10, log_11 and log_12 come before log_3, and log_1 and
        // log_2 are gone.
        assertArrayEquals(new String[]{"log_10.txt", "log_11.txt", "log_12.txt", "log_3.txt"},
                java.util.Arrays.copyOfRange(names, 0, 4));
    }
}
