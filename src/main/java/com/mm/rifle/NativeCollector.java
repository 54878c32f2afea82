/*
 * Loads the native library "rifle" once when the class is initialized, first through the
 * strategy's own loader and then through System.loadLibrary, and records the result in loaded.
 * initialize passes the crash directory, a callback and the consume flag to the native side, and
 * triggerNativeCrash raises a test crash; both return early when loading failed. On a native crash
 * the callback builds a crash folder with basic info, the copied dump, Java thread stacks and an
 * .auth file, then uploads it synchronously and reports each stage to the CrashCallback. Any
 * Throwable from that handling goes to CrashRecorder.notifyCrash and is rethrown unless it is
 * handled.
 */
package com.mm.rifle;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * native 收集器;
 * 非 jvm 层的错误均会回到这里进行处理
 */
public class NativeCollector {

    //加锁防止多线程问题
    private static boolean loaded = false;

    static {
        // Runs when the class is first used, which in Rifle.init is the NativeCollector.initialize
        // call, so Config.strategy must already be set for the custom loader to be tried.
        synchronized (NativeCollector.class) {
            if (!loaded) {
                boolean success = false;
                if (Config.strategy != null && Config.strategy.getLibraryLoader() != null) {
                    try {
                        // If the custom loader returns false or throws, the code falls through to
                        // System.loadLibrary.
                        success = Config.strategy.getLibraryLoader().accept("rifle");
                    } catch (Throwable e) {
                        RifleLog.logErrorTagged("diy library loader load lib error");
                        RifleLog.logThrowable(e);
                    }
                }
                if (!success) {
                    try {
                        System.loadLibrary("rifle");
                        success = true;
                    } catch (Throwable e) {
                        RifleLog.logErrorTagged("system loader load lib error, compile native lib first");
                        RifleLog.logThrowable(e);
                    }
                }
                // False only when both the custom loader and System.loadLibrary failed.
                loaded = success;
            }
        }
    }

    /**
     * 初始化
     */
    public static void initialize() {
        // Without the library, calling the native method would throw UnsatisfiedLinkError, so the
        // method logs and returns instead.
        if (!loaded) {
            RifleLog.logErrorTagged("can not init native collector, compile native lib first");
            return;
        }
        // Config.crashDir and Config.strategy must be set before this call; Config.strategy is
        // dereferenced for the consume flag.
        nativeInit(Config.crashDir, new NativeCrashCallback() {
            @Override
            public void onCrash(NativeCrashDescriptor descriptor) {
                try {
                    onNativeCrash(descriptor);
                } catch (Throwable throwable) {
                    // A true result from notifyCrash means the error was handled and is swallowed;
                    // otherwise it propagates back to the native caller.
                    if (!CrashRecorder.notifyCrash(throwable)) {
                        // 未被处理的异常继续抛出
                        throw throwable;
                    }
                }
            }
        }, Config.strategy.isConsumeCrash());
    }

    private static void onNativeCrash(NativeCrashDescriptor descriptor) {
        RifleLog.logErrorTagged("here is jvm, native crash receiver, info: %s", descriptor.toString());
        // Start time used for the duration passed to onCrashHandle.
        long currentTimeMillis = System.currentTimeMillis();

        CrashRecorder.markRecentCrash();

        // 回调通知异常信息
        CrashCallback crashCallback = Config.strategy.getCrashCallback();
        if (crashCallback != null) {
            crashCallback.onCrashStart(CrashType.NATIVE, "native-crash");
        }

        // 准备crash文件夹
        File crashDir = prepareCrashDir(descriptor);

        // 回调保存的结果
        if (crashCallback != null) {
            // True when the crash folder was fully prepared, .auth aside.
            crashCallback.onCrashSaved(crashDir != null);
        }

        // 创建crash文件夹成功时上传crash信息
        if (crashDir != null) {
            // Upload runs synchronously on the thread that delivered the native callback and only
            // when a folder exists.
            boolean uploaded = CrashUploader.uploadCrashSync(crashDir);
            RifleLog.logInfoTagged("upload crash : %s ", uploaded);
        }

        if (crashCallback != null) {
            crashCallback.onCrashHandle(System.currentTimeMillis() - currentTimeMillis);
        }
    }

    /**
     * Returns null, after deleting the partial folder, if basic info, the dump copy or jvm.dmp
     * fails. A failed .auth creation is only logged and the folder is still returned.
     */
    static File prepareCrashDir(NativeCrashDescriptor descriptor) {
        File crashDir = CrashUtils.createCrashDir(CrashType.NATIVE);
        if (crashDir == null) {
            return null;
        }
        // 写入基本信息
        if (!CrashRecorder.saveBasicInfo(crashDir, CrashType.NATIVE, descriptor.getThreadName(), descriptor.getThreadId() + "")) {
            // 删除文件夹和里面的文件
            CrashUtils.deleteDir(crashDir);
            return null;
        }
        // 复制 stack.dmp
        File stackFile = new File(crashDir, "stack.dmp");
        try {
            // Copies the native dump file to stack.dmp; if the copy fails, the whole crash is
            // discarded.
            CrashUtils.copyFile(new File(descriptor.getDumpFilePath()), stackFile);
        } catch (IOException e) {
            RifleLog.logThrowable(e);
            // 删除文件夹和里面的文件
            CrashUtils.deleteDir(crashDir);
            return null;
        }
        // 写入 jvm堆栈信息
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        boolean hasCrashThread = false;
        JSONArray list = new JSONArray();
        for (Map.Entry<Thread, StackTraceElement[]> entry : allThreads.entrySet()) {
            Thread thread = entry.getKey();
            // Threads are matched by name only, so a null name matches nothing and every thread
            // sharing the name is marked as the crash thread.
            if (descriptor.getThreadName() != null && descriptor.getThreadName().equals(thread.getName())) {
                hasCrashThread = true;
                JSONObject threadObj = new JSONObject();
                try {
                    threadObj.put("threadName", thread.getName());
                    threadObj.put("threadId", thread.getId());
                    JSONArray array = new JSONArray();
                    // Frame numbers start at 1, e.g. three frames give lineId 1, 2 and 3.
                    int index = 1;
                    for (StackTraceElement element : entry.getValue()) {
                        JSONObject line = new JSONObject();
                        line.put("lineId", index++);
                        line.put("line", element.toString());
                        array.put(line);
                    }
                    threadObj.put("isCrashThread", 1);
                    threadObj.put("stackList", array);

                    list.put(threadObj);
                } catch (JSONException e) {
                    RifleLog.logThrowable(e);
                }
            } else {
                try {
                    StackTraceElement[] elements = entry.getValue();
                    // Other threads are kept only if they have at least one frame, while a
                    // matching crash thread is kept even with an empty stack.
                    if (elements != null && elements.length != 0) {
                        JSONObject threadObj = new JSONObject();
                        threadObj.put("threadName", thread.getName());
                        threadObj.put("threadId", thread.getId());
                        JSONArray array = new JSONArray();
                        int index = 1;
                        for (StackTraceElement element : entry.getValue()) {
                            JSONObject line = new JSONObject();
                            line.put("lineId", index++);
                            line.put("line", element.toString());
                            array.put(line);
                        }
                        threadObj.put("isCrashThread", 0);
                        threadObj.put("stackList", array);
                        list.put(threadObj);
                    }
                } catch (JSONException e) {
                    RifleLog.logThrowable(e);
                }
            }
        }
        // jvm.dmp is written only when a Java thread matched the crash thread's name; otherwise
        // the folder holds no Java stacks at all.
        if (hasCrashThread) {
            File jvmFile = new File(crashDir, "jvm.dmp");
            try {
                CrashUtils.writeFile(jvmFile, list.toString());
            } catch (IOException e) {
                RifleLog.logThrowable(e);
                // 删除文件夹和里面的文件
                CrashUtils.deleteDir(crashDir);
                return null;
            }
        }

        // 提前把 .auth 文件添加上
        File authFile = new File(crashDir, ".auth");
        try {
            // Creates an empty file; if it already exists, createNewFile returns false and nothing
            // changes.
            authFile.createNewFile();
        } catch (IOException e) {
            RifleLog.logThrowable(e);
        }
        return crashDir;
    }

    /**
     * Test hook that crashes the process through native code, but only when the library is loaded.
     */
    public static void triggerNativeCrash() {
        if (!loaded) {
            RifleLog.logErrorTagged("can not init native collector, compile native lib first");
            return;
        }
        nativeCrash();
    }

    //测试
    private static native void nativeCrash();

    //初始化
    private static native void nativeInit(String crashDir, NativeCrashCallback nativeCrashCallback, boolean consumeCrash);

}
