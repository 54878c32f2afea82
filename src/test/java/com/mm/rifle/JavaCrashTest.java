/*
 * Runs the whole Java crash path: init with a strategy that turns on the Java collector and sets
 * the version fields, then a user id, then an uncaught exception on a new thread. Afterwards it
 * checks the crash callback's events, the previous default handler, and the zip that the test
 * server received.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** An uncaught exception on a thread reaches the crash server. */
@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {

    @Test
    public void uncaughtExceptionIsDumpedAndUploaded() throws Exception {
        final CrashServer server = TestSupport.startServer(true);
        final AtomicReference<Throwable> previous = new AtomicReference<>();
        // Installed before init, so the library's handler sits in front of this one; the assertion
        // on previous shows the exception is passed on after handling.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                previous.set(e);
            }
        });
        TestSupport.Events events = new TestSupport.Events();
        Rifle.init(RuntimeEnvironment.getApplication(), "demo-app", true, new UserStrategy.Builder()
                .enableJavaCollector(true).versionCode("42").versionName("4.2").crashCallback(events).build());
        Rifle.setUserId("u-1");
        // let the pending-crash scan of init finish first
        TestSupport.drainTasks();

        TestSupport.crashOnThread("crashing-thread");

        // The crash is handled on another thread, so the test polls until the callback reports
        // handled.
        TestSupport.waitFor(() -> events.list.contains("handled"));
        // The callbacks arrive in this order: start, save, upload, then handled.
        assertEquals(Arrays.asList("start java", "saved true", "upload success", "handled"), events.list);
        assertEquals("this crash is only for test", previous.get().getMessage());
        assertEquals(1, server.crashes().size());
        File zip = server.crashes().get(0);
        JSONObject basic = TestSupport.basicJson(zip);
        assertEquals(CrashType.JAVA.getValue(), basic.getInt("crashType"));
        // The strategy's versionCode and versionName take precedence over the package's, as
        // CrashUtils.getVersionCode and getAppVersion choose.
        assertEquals("42", basic.getString("appVersionCode"));
        assertEquals("4.2", basic.getString("appVersion"));
        assertEquals("u-1", basic.getString("userId"));
        JSONObject crashThread = TestSupport.crashThread(TestSupport.entry(zip, "crash/jvm.dmp"));
        assertEquals("crashing-thread", crashThread.getString("threadName"));
        assertEquals(RuntimeException.class.getName(), crashThread.getString("crashName"));
        // The logs folder has an entry of its own, because ZipUtils writes one for each folder it
        // enters.
        assertNotNull(TestSupport.entry(zip, "crash/logs/"));
    }
}
