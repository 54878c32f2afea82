/*
 * Runs the native crash path through a test crash call. init turns on the native collector with a
 * library loader that records the names it is asked for and declines them, and then
 * Rifle.testNativeCrash triggers the crash. The test checks the order of the callbacks, the origin
 * folder that exists at save time, the crashType and version code in basic.json, that the dump is
 * carried byte for byte as stack.dmp, and that jvm.dmp names the test's own thread.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** A native crash goes through the native library to the crash server. */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    @Test
    public void nativeCrashIsSavedAndUploadedAfterTheLoaderDeclines() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        final List<String> asked = new ArrayList<>();
        final List<String> folders = new ArrayList<>();
        TestSupport.Events events = new TestSupport.Events() {
            @Override
            public void onCrashSaved(boolean success) {
                // The folders under origin/<version>/<process> are listed when the save is
                // reported, because they are gone after upload.
                super.onCrashSaved(success);
                for (File version : new File(Config.crashDir, "origin").listFiles()) {
                    for (File process : version.listFiles()) {
                        folders.addAll(Arrays.asList(process.list()));
                    }
                }
            }
        };
        Rifle.init(RuntimeEnvironment.getApplication(), "demo-app", true, new UserStrategy.Builder()
                .enableNativeCollector(true).versionCode("7").crashCallback(events)
                .libraryLoader(new NameFilter() {
                    @Override
                    public boolean accept(String name) {
                        asked.add(name);
                        // Returning false leaves the load to the system loader.
                        return false;
                    }
                }).build());

        TestSupport.drainTasks();
        // No wait follows, so saving, uploading and the callbacks have all finished by the time
        // this call returns.
        Rifle.testNativeCrash();

        // the loader was asked first; the system loader then loaded the library
        assertEquals(Arrays.asList("rifle"), asked);
        assertEquals(Arrays.asList("start native", "saved true", "upload success", "handled"), events.list);
        assertEquals(1, folders.size());
        assertTrue(folders.get(0).startsWith("native_"));
        File zip = server.crashes().get(0);
        JSONObject basic = TestSupport.basicJson(zip);
        assertEquals(CrashType.NATIVE.getValue(), basic.getInt("crashType"));
        assertEquals("7", basic.getString("appVersionCode"));
        // The native dump file lies directly in the crash base folder and ends in .dmp.
        File[] dumps = new File(Config.crashDir).listFiles((dir, name) -> name.endsWith(".dmp"));
        assertEquals(1, dumps.length);
        assertArrayEquals(Files.readAllBytes(dumps[0].toPath()),
                TestSupport.entry(zip, "crash/stack.dmp").getBytes("ISO-8859-1"));
        JSONObject crashThread = TestSupport.crashThread(TestSupport.entry(zip, "crash/jvm.dmp"));
        // The crash was raised on the test thread, so jvm.dmp records that thread's name and id.
        assertEquals(Thread.currentThread().getName(), crashThread.getString("threadName"));
        assertEquals(Thread.currentThread().getId(), crashThread.getLong("threadId"));
    }
}
