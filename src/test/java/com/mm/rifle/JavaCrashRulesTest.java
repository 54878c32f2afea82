/*
 * Calls CrashHandler.writeCrashFiles and CrashUploader.uploadCrashSync directly, without init,
 * after setUp fills Config with the crash folder, the strategy and the app id those calls read.
 * One test traces how a cause chain is numbered in jvm.dmp; the other shows what a failed upload
 * leaves on disk.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** The rules that a Java crash's dump and upload rest on. */
@RunWith(RobolectricTestRunner.class)
public class JavaCrashRulesTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        Config.crashDir = CrashUtils.getCrashBaseDir(app);
        Config.strategy = CrashRecorder.getStrategy(app);
        Config.appId = "demo";
    }

    private static Throwable withFrames(Throwable throwable, int frames) {
        StackTraceElement[] stack = new StackTraceElement[frames];
        for (int i = 0; i < frames; i++) {
            stack[i] = new StackTraceElement("C" + throwable.getMessage(), "m", "C.java", i + 1);
        }
        throwable.setStackTrace(stack);
        return throwable;
    }

    @Test
    public void causeChainIsNumberedOnAcrossTheChain() throws Exception {
        Throwable cause = withFrames(new IllegalStateException("inner"), 2);
        Throwable outer = withFrames(new RuntimeException("outer", cause), 3);

        File dir = CrashHandler.writeCrashFiles(Thread.currentThread(), outer);

        JSONObject thread = TestSupport.crashThread(new String(Files.readAllBytes(new File(dir, "jvm.dmp").toPath())));
        JSONArray lines = thread.getJSONArray("stackList");
        // The 3 outer frames, a Caused by line, the cause's own line and its 2 frames make 7
        // lines, and lineId runs on across the chain from 1 to 7.
        assertEquals(7, lines.length());
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, lines.getJSONObject(i).getInt("lineId"));
        }
        assertEquals("Couter.m(C.java:3)", lines.getJSONObject(2).getString("line"));
        assertEquals("Caused by:", lines.getJSONObject(3).getString("line"));
        assertEquals("java.lang.IllegalStateException:inner", lines.getJSONObject(4).getString("line"));
        assertEquals("Cinner.m(C.java:1)", lines.getJSONObject(5).getString("line"));
        // crashLine and crashName come from the innermost cause, not from the outer exception that
        // was thrown.
        assertEquals("Cinner.m(C.java:1)", thread.getString("crashLine"));
        assertEquals(IllegalStateException.class.getName(), thread.getString("crashName"));
    }

    @Test
    public void anotherReplyThanSuccessIsRetriedOnceAndTheZipKept() throws Exception {
        // Started with false, the test server replies with something other than success, so every
        // upload attempt fails.
        CrashServer server = TestSupport.startServer(false);
        File dir = CrashHandler.writeCrashFiles(Thread.currentThread(), new RuntimeException("boom"));

        assertFalse(CrashUploader.uploadCrashSync(dir));

        // Two requests: the first attempt and one retry.
        assertEquals(2, server.crashRequests());
        // The crash folder is removed even though the upload failed; the zip made from it stays in
        // the zip folder.
        assertFalse(dir.exists());
        String[] zips = CrashUtils.getZipDir().list();
        assertEquals(1, zips.length);
        // The zip name starts with java_, the version code and an underscore; the part after the
        // last underscore varies, so only the prefix is compared.
        assertEquals("java_" + CrashUtils.getVersionCode(Config.context, Config.strategy) + "_", zips[0].substring(0, zips[0].lastIndexOf('_') + 1));
    }
}
