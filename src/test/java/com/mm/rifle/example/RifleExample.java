/*
 * Walks through the calls an app makes. It starts a CrashServer, points rifle.server at it, and
 * builds a strategy whose callback prints each stage. It then calls Rifle.init, sets a user id, an
 * attribute and three log lines, and crashes a worker thread. The latch released in onCrashHandle
 * lets the test thread wait for the crash to be handled before it prints the entries of every zip
 * the server stored.
 */
package com.mm.rifle.example;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashType;
import com.mm.rifle.Rifle;
import com.mm.rifle.RifleLog;
import com.mm.rifle.UserStrategy;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/**
 * What an app does with the library, run under Robolectric against the crash server stand-in:
 * mvn -B test -Dtest=RifleExample
 */
@RunWith(RobolectricTestRunner.class)
public class RifleExample {

    @Test
    public void run() throws Exception {
        CrashServer server = new CrashServer(0, Files.createTempDirectory("crash-server").toFile());
        // Points the rifle.server system property at this server before init, as
        // TestSupport.startServer does for the tests.
        System.setProperty("rifle.server", server.url());

        // Released in onCrashHandle; the test thread waits on it after the worker thread ends.
        final CountDownLatch handled = new CountDownLatch(1);
        UserStrategy strategy = new UserStrategy.Builder()
                .enableJavaCollector(true)
                .versionName("1.2.0")
                .channel("example")
                .crashCallback(new CrashCallback() {
                    @Override
                    public void onCrashStart(CrashType type, String stackTrace) {
                        System.out.println("callback: start " + type);
                    }

                    @Override
                    public void onCrashSaved(boolean success) {
                        System.out.println("callback: saved " + success);
                    }

                    @Override
                    public void onUploadSuccess(String versionCode) {
                        System.out.println("callback: upload success " + versionCode);
                    }

                    @Override
                    public void onCrashHandle(long duration) {
                        System.out.println("callback: handled in " + duration + " ms");
                        // Lets the await below return once the crash has been handled.
                        handled.countDown();
                    }
                })
                .build();
        // in an app: Application.onCreate
        Rifle.init(RuntimeEnvironment.getApplication(), "demo-app", true, strategy);
        Rifle.setUserId("user-1");
        Rifle.putUserKeyValue("plan", "free");
        for (int i = 0; i < 3; i++) {
            // Three log lines are written through RifleLog before the crash.
            RifleLog.i("Example", "step " + i);
        }

        // A separate thread carries the uncaught exception, so it reaches the handler Rifle
        // installed rather than the JUnit thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Rifle.testJavaCrash();
            }
        }, "example-worker");
        thread.start();
        thread.join();
        // The result of await is not checked: after 30 s without onCrashHandle the example goes on
        // and may find no stored zip to list.
        handled.await(30, TimeUnit.SECONDS);

        // server.crashes() gives the stored zips sorted by name, which is their numbered order of
        // arrival.
        for (File zip : server.crashes()) {
            System.out.println("server stored " + zip);
            try (ZipFile zipFile = new ZipFile(zip)) {
                for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                    System.out.println("  " + e.nextElement().getName());
                }
            }
        }
        // Stops the HTTP server at once, releasing its port.
        server.stop();
    }
}
