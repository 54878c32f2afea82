/*
 * Records uncaught Java exceptions to a crash directory, then passes each one on to the default
 * handler that was set before install(). install() starts a dump thread that waits on the shared
 * lock. A crash that arrives while that thread waits is stored in pendingThread/pendingThrowable
 * and handed to it; otherwise the crash is dumped on the crashing thread itself. Dumping marks a
 * recent crash, runs the callback stages, writes basic info plus a JSON jvm.dmp of thread stacks,
 * and uploads the directory before the crash is forwarded.
 */
package com.mm.rifle;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * save crash info to local file
 */
public class CrashHandler {
    private static final String lock = "RifleJavaDump";

    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * True means the crashing thread dumps by itself; false means the dump thread is parked in
     * wait and expects the crash to be handed to it.
     */
    private static volatile boolean dumpEnabled = true;

    private static Thread pendingThread;
    private static Throwable pendingThrowable;

    public static void install() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        // Hand-off starts only from here: a crash that happens before the dump
                        // thread gets the lock finds this still true and is dumped on the crashing
                        // thread.
                        dumpEnabled = false;
                        lock.wait();
                        RifleLog.logDebugTagged("dump thread run");
                        if (pendingThread != null && pendingThrowable != null){
                            handleCrash(pendingThread, pendingThrowable);
                        }
                        // Wakes the handler blocked in wait(5000) so it can go on to
                        // previousHandler; it resumes only once this block exits and releases the
                        // lock.
                        lock.notifyAll();
                        // This thread ends here, so later crashes are dumped on the crashing thread.
                        dumpEnabled = true;
                        RifleLog.logDebugTagged("dump thread finish");
                    } catch (InterruptedException e) {
                        RifleLog.logThrowable(e);
                        dumpEnabled = true;
                    }
                }
            }
        }).start();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // hand the crash to the dump thread if it is waiting, else dump it here
                    synchronized (lock) {
                        if (dumpEnabled) {
                            handleCrash(thread, throwable);
                        } else {
                            // The crash is stored before notifying, since the dump thread reads
                            // both slots as soon as it reacquires the lock.
                            pendingThread = thread;
                            pendingThrowable = throwable;
                            lock.notifyAll();
                            try {
                                // Releases the lock so the dump thread can run. The 5000 ms limit
                                // bounds only the wait for a notification; returning still needs
                                // the lock, which the dump thread keeps until it has finished
                                // dumping.
                                lock.wait(5000);
                            } catch (InterruptedException e) {
                                RifleLog.logThrowable(e);
                            }
                            RifleLog.logDebugTagged("finish handle exception");
                        }
                    }
                } catch (Throwable throwable1) {
                    RifleLog.logThrowable(throwable1);
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static void handleCrash(Thread thread, Throwable throwable) {
        try {
            dumpCrash(thread, throwable);
        } catch (Throwable throwable1) {
            /*
             * catch java handler error, for re-cycle crash
             */
            RifleLog.logDebugTagged("catch recycle crash");
            RifleLog.logThrowable(throwable1);
            // if return false, we throw it
            if (!CrashRecorder.notifyCrash(throwable1)) {
                throw throwable1;
            }
        }
    }

    /**
     * Fixed order: mark recent crash, onCrashStart with the stack text, write files, onCrashSaved
     * with whether a directory came back, synchronous upload, then onCrashHandle with total
     * elapsed milliseconds.
     */
    private static void dumpCrash(Thread thread, Throwable throwable) {
        RifleLog.logInfoTagged("crash happened, fuck !!!", throwable.getMessage());
        long startTime = System.currentTimeMillis();

        // 标记是否发生过近期发生过crash
        CrashRecorder.markRecentCrash();

        CrashCallback callback = Config.strategy.getCrashCallback();
        if (callback != null) {
            callback.onCrashStart(CrashType.JAVA, Log.getStackTraceString(throwable));
        }
        // do dump crash
        File crashDir = writeCrashFiles(thread, throwable);
        RifleLog.logInfoTagged("dump java crash info cost time: %s", System.currentTimeMillis() - startTime);
        if (callback != null) {
            callback.onCrashSaved(crashDir != null);
        }
        if (crashDir != null) {
            // upload crash
            boolean uploadSuccess = CrashUploader.uploadCrashSync(crashDir);
            RifleLog.logInfoTagged("upload crash : %s ", uploadSuccess);
        }
        if (callback != null) {
            callback.onCrashHandle(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Returns the crash directory, or null if it can't be created, basic info can't be saved, or
     * jvm.dmp can't be built or written.
     */
    static File writeCrashFiles(Thread thread, Throwable throwable) {
        File crashDir = CrashUtils.createCrashDir(CrashType.JAVA);
        if (crashDir == null) {
            return null;
        }
        // The thread id is passed as a decimal string; on failure the new directory is removed.
        if (!CrashRecorder.saveBasicInfo(crashDir, CrashType.JAVA, thread.getName(), thread.getId() + "")) {
            CrashUtils.deleteDir(crashDir);
            return null;
        }
        // jvm.dmp holds a JSON array: the crashed thread first with isCrashThread 1, then each
        // other live thread that has a non-empty stack, with isCrashThread 0.
        File jvmFile = new File(crashDir, "jvm.dmp");
        try {

            JSONArray threads = new JSONArray();
            JSONObject jsonThread = new JSONObject();
            jsonThread.put("threadName", thread.getName());
            jsonThread.put("threadId", thread.getId());

            jsonThread.put("isCrashThread", 1);
            JSONArray stacks = new JSONArray();

            // dump throwable stack, include cause
            StackTraceElement[] throwElements;
            int lineId = 1;
            Throwable crashThrowable = null;
            do {
                throwElements = throwable.getStackTrace();

                if (throwElements != null && throwElements.length > 0) {
                    crashThrowable = throwable;

                    if (lineId != 1) {
                        JSONObject caused = new JSONObject();
                        caused.put("lineId", lineId);
                        caused.put("line", "Caused by:");
                        stacks.put(caused);
                        lineId++;

                        JSONObject line = new JSONObject();
                        line.put("lineId", lineId);
                        line.put("line", throwable.getClass().getName() + ":" + throwable.getMessage());
                        stacks.put(line);
                        lineId++;
                    }
                    for (StackTraceElement e : throwElements) {
                        JSONObject line = new JSONObject();
                        line.put("lineId", lineId);
                        line.put("line", e.toString());
                        stacks.put(line);
                        lineId++;
                    }
                }
            } while ((throwable = throwable.getCause()) != null);
            jsonThread.put("stackList", stacks);

            // throwElements now holds the last throwable in the chain, so these fields are written
            // only when that root cause has frames; crashLine is its top frame.
            if (crashThrowable != null && throwElements != null && throwElements.length > 0) {
                jsonThread.put("crashLine", throwElements[0].toString());
                jsonThread.put("crashName", crashThrowable.getClass().getName());
                jsonThread.put("crashMessage", crashThrowable.getMessage());
            }
            threads.put(jsonThread);

            Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
            Set<Thread> keys = allThreads.keySet();
            for (Thread key : keys) {
                // Compared by id, so the crashed thread written above is not repeated.
                if (key.getId() == thread.getId()) {
                    continue;
                }
                StackTraceElement[] threadElements = allThreads.get(key);
                if (threadElements == null || threadElements.length == 0) {
                    continue;
                }
                JSONObject otherThread = new JSONObject();
                otherThread.put("threadName", key.getName());
                otherThread.put("threadId", key.getId());
                otherThread.put("isCrashThread", 0);

                stacks = new JSONArray();
                lineId = 1;
                for (StackTraceElement e : threadElements) {
                    JSONObject line = new JSONObject();
                    line.put("lineId", lineId);
                    line.put("line", e.toString());
                    stacks.put(line);
                    lineId++;
                }
                otherThread.put("stackList", stacks);
                threads.put(otherThread);
            }
            // write jvm.dmp
            CrashUtils.writeFile(jvmFile, threads.toString());
        } catch (JSONException e) {
            // A JSON error returns null but keeps the directory and basic info on disk, unlike the
            // IOException branch.
            RifleLog.logThrowable(e);
            return null;
        } catch (IOException e) {
            RifleLog.logThrowable(e);
            CrashUtils.deleteDir(crashDir);
            return null;
        }
        // create .auth file
        File authFile = new File(crashDir, ".auth");
        // .auth is created empty after jvm.dmp; a failure here is only logged, and the directory
        // is still returned.
        try {
            authFile.createNewFile();
        } catch (IOException e) {
            RifleLog.logThrowable(e);
        }
        return crashDir;
    }

    /**
     * test crash handler
     */
    public static void triggerTestCrash() {
        // Thrown on the caller's thread; if uncaught, it reaches the installed default handler
        // like a real crash.
        throw new RuntimeException("this crash is only for test");
    }

}
