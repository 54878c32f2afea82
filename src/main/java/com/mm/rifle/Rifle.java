/*
 * Public entry point of the crash collector. init runs once per process: it routes task errors to
 * crash recording, fills Config, picks the strategy, starts the native and/or Java collectors, and
 * marks the library initialized. In the main process it then uploads pending crashes and starts
 * watching foreground changes, and in every process it reports a start. The user setters write
 * into the shared Config.crashInfo and only log when called before init.
 */
package com.mm.rifle;

import android.content.Context;
import android.text.TextUtils;

/**
 * 对外的接口
 */

public class Rifle {

    /**
     * 初始化
     *
     * @param context 应用上下文
     * @param appId   应用ID
     */
    public static void init(Context context, String appId, boolean isPrintConsole) {
        init(context, appId, isPrintConsole, null);
    }

    /**
     * 初始化
     *
     * @param context  应用上下文
     * @param appId    应用ID
     * @param strategy 配置
     */
    public static void init(Context context, String appId, boolean isPrintConsole, UserStrategy strategy) {
        // Looks up the process name here; the five-argument init looks it up again only if this
        // gives an empty result.
        init(context, appId, isPrintConsole, strategy, CrashUtils.getProcessName(context));
    }

    /**
     * 初始化; 仅在主进程中上传已有的 crash 并监听前后台切换
     *
     * @param currentProcessName 当前进程名，为空时自动获取
     */
    public static void init(Context context, String appId, boolean isPrintConsole, UserStrategy strategy, String currentProcessName) {
        // Any later call returns before changing anything, even with a different appId or
        // strategy.
        if (Config.initialized) {
            //初始化一次就够了
            return;
        }
        // Set first so that errors thrown inside TaskExecutor tasks are handed to crash recording.
        TaskExecutor.setErrorHandler(new TaskExecutor.ErrorHandler() {
            @Override
            public boolean handle(Throwable throwable) {
                return CrashRecorder.notifyCrash(throwable);
            }
        });
        if (TextUtils.isEmpty(currentProcessName)) {
            currentProcessName = CrashUtils.getProcessName(context);
        }
        Context appContext = context.getApplicationContext();

        Config.context = appContext;
        // Config.crashDir must be set before NativeCollector.initialize, which passes it to native
        // code.
        Config.crashDir = CrashUtils.getCrashBaseDir(appContext);
        Config.printConsole = isPrintConsole;
        Config.crashInfo.setStartTimeMillis(System.currentTimeMillis());
        RifleLog.setPrintConsole(isPrintConsole);

        if (strategy == null) {
            // Without a caller strategy, a default from CrashRecorder is used; it must be in place
            // before the collectors below read it.
            Config.strategy = CrashRecorder.getStrategy(appContext);
        } else {
            Config.strategy = strategy;
        }

        if (Config.strategy.isEnableNativeCollector()) {
            NativeCollector.initialize();
        }

        if (Config.strategy.isEnableJavaCollector()) {
            CrashHandler.install();
        }

        // Set only after the collectors are installed; appId is assigned after the flag.
        Config.initialized = true;
        Config.appId = appId;
        // The main process is the one named exactly like the package, e.g. "app" is the main
        // process and "app:push" is not.
        boolean isMainProcess = appContext.getPackageName().equals(currentProcessName);
        if (isMainProcess) {
            CrashUploader.uploadPendingCrashes();
            //监听应用前后台切换
            AppForegroundWatcher.registerLifecycleCallbacks(appContext);
        }
        // Runs in every process, not only the main one.
        CrashUploader.reportCodeStart();
    }

    //自定义日志
    public static void setLogger(ICrashLog crashLog) {
        RifleLog.crashLog = crashLog;
    }
//==============================以下方法为测试使用

    /**
     * 测试 native crash
     */
    public static void testNativeCrash() {
        NativeCollector.triggerNativeCrash();
    }

    /**
     * 测试 java crash
     */
    public static void testJavaCrash() {
        CrashHandler.triggerTestCrash();
    }

//=================以下方法用于设置用户信息=====================

    /**
     * 设置用户ID
     *
     * @param userId 用户ID
     */
    public static void setUserId(String userId) {
        if (!Config.initialized) {
            RifleLog.logInfoTagged("set userId error, crash collector do not initialized");
            return;
        }
        // A null or blank id is stored as "unknown".
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }
        Config.crashInfo.setUserId(userId);
    }

    /**
     * 添加自定义的用户属性
     *
     * @param key   key
     * @param value value
     */
    public static void putUserKeyValue(String key, String value) {
        if (!Config.initialized) {
            RifleLog.logInfoTagged("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        // May throw RuntimeException if the key already holds a Number.
        Config.crashInfo.putUserAttribute(key, value);
    }

    /**
     * 添加自定义的用户属性
     *
     * @param key   key
     * @param value value
     */
    public static void putUserKeyValue(String key, Number value) {
        if (!Config.initialized) {
            RifleLog.logInfoTagged("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        // May throw RuntimeException if the key already holds a String.
        Config.crashInfo.putUserAttribute(key, value);
    }

}
