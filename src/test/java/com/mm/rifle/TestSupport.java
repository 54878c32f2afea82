/*
 * Shared helpers for the Robolectric tests. A test first starts a CrashServer in process and
 * points the rifle.server system property at it, optionally writes to disk what an earlier run
 * leaves, and then calls Rifle.init. It then blocks with drainTasks or waitFor until the queued
 * work is done, and reads back the zips the server stored. Events subclasses CrashCallback and
 * turns each callback into a short string, so the tests can compare the order of events with one
 * list.
 */
package com.mm.rifle;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.CrashServer;

/** Helpers shared by the tests. */
final class TestSupport {

    /** Starts the server stand-in and points rifle.server at it; one that cannot store answers 10001. */
    static CrashServer startServer(boolean canStore) throws IOException {
        // Each call gets a fresh temp folder, so server.crashes() and starts() begin empty for
        // every test.
        File data = Files.createTempDirectory("crash-server").toFile();
        if (!canStore) {
            // "crashes" as a file: the server cannot store there
            new File(data, "crashes").createNewFile();
        }
        // Port 0 lets the system pick a free port; url() then reads back the port actually bound.
        CrashServer server = new CrashServer(0, data);
        System.setProperty("rifle.server", server.url());
        return server;
    }

    /**
     * Leaves what an earlier run would: origin/1.0/<process>/java_1 with .auth, java_2 without it,
     * and in zip/ a kept zip and a stray file.
     */
    static void plantEarlierRun(Context context) throws IOException {
        // Built from getFilesDir and the same process name the tests use later under
        // Config.crashDir, so the planted folders are found there.
        File process = new File(context.getFilesDir(), "rifle/origin/1.0/" + CrashUtils.getProcessName(context));
        for (String name : new String[]{"java_1", "java_2"}) {
            File dir = new File(process, name);
            dir.mkdirs();
            // Both basic.json files carry crashType 1 and appVersionCode 9, which PendingCrashTest
            // reads back from the first stored zip.
            Files.write(new File(dir, "basic.json").toPath(), "{\"crashType\":1,\"appVersionCode\":\"9\"}".getBytes());
        }
        // Only java_1 gets the .auth marker; the tests expect it to be uploaded and removed while
        // java_2 stays.
        new File(process, "java_1/.auth").createNewFile();
        File zipDir = new File(context.getFilesDir(), "rifle/zip");
        zipDir.mkdirs();
        // The kept zip holds one entry, crash/basic.json with an empty object. That one entry is
        // enough for the server's zip check, which needs at least one.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(zipDir, "java_9_kept.zip")))) {
            zos.putNextEntry(new ZipEntry("crash/basic.json"));
            zos.write("{}".getBytes());
        }
        // A file with no zip content, planted next to the kept zip.
        new File(zipDir, "stray.txt").createNewFile();
    }

    /** Lets an uncaught exception of Rifle.testJavaCrash go on a thread and waits for it. */
    static void crashOnThread(String name) throws InterruptedException {
        // The crash runs on its own thread so that its uncaught exception reaches the default
        // handler Rifle installed instead of failing the test thread. join waits only for that
        // thread, so tests still poll the server for the upload.
        Thread thread = new Thread(Rifle::testJavaCrash, name);
        thread.start();
        thread.join();
    }

    /** Waits until every task queued on the single task thread so far has run. */
    static void drainTasks() throws InterruptedException {
        // The task thread runs tasks in the order they were queued, so this countDown runs only
        // after everything queued before it; a released latch means those tasks are done, and 30 s
        // without it fails the test.
        final CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.execute(latch::countDown);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 s and fails with "timed out" once the deadline passes; a
        // condition that throws ends the wait with its exception.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The text of one entry of a zip, or null when it is absent. */
    static String entry(File zip, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) {
                return null;
            }
            try (InputStream is = zipFile.getInputStream(entry)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                is.transferTo(bos);
                // The entry is decoded as UTF-8, and the ZipFile and stream are closed by the try
                // blocks on every path.
                return bos.toString(StandardCharsets.UTF_8);
            }
        }
    }

    static JSONObject basicJson(File zip) throws Exception {
        // Needs a zip that has crash/basic.json, because entry returns null when it is absent.
        return new JSONObject(entry(zip, "crash/basic.json"));
    }

    /** The thread of a jvm.dmp marked as the crashing one. */
    static JSONObject crashThread(String jvmDump) throws Exception {
        // Walks the array in order and returns the first thread whose isCrashThread is 1, or null
        // when no thread is marked.
        JSONArray threads = new JSONArray(jvmDump);
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getInt("isCrashThread") == 1) {
                return threads.getJSONObject(i);
            }
        }
        return null;
    }

    /** Records the callback events as short strings. */
    static class Events extends CrashCallback {
        /**
         * Synchronized because the callbacks come from the task or crashing thread while the test
         * thread reads the list.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onCrashStart(CrashType type, String stackTrace) {
            list.add("start " + type);
        }

        @Override
        public void onCrashSaved(boolean success) {
            list.add("saved " + success);
        }

        @Override
        public void onUploadResponse(UploadType type) {
            // Upload results are recorded by enum name alone, such as REBOOT_SUCCESS or
            // UPLOAD_ZIP_FAILED, which is what the tests' expected lists hold.
            list.add(type.name());
        }

        @Override
        public void onUploadSuccess(String versionCode) {
            // The version code is dropped, so every success reads just "upload success".
            list.add("upload success");
        }

        @Override
        public void onCrashHandle(long duration) {
            list.add("handled");
        }
    }
}
