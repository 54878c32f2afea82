/*
 * Holds the library's shared state as static fields that init fills in and the other classes read,
 * such as CrashUtils for the crash folder paths.
 */
package com.mm.rifle;

import android.content.Context;

/**
 * 全局配置, 由 Rifle.init 填写
 */
class Config {

    // 只有第一次 init 生效
    static volatile boolean initialized;

    static Context context;

    // crash 文件的根目录: <files dir>/rifle
    static String crashDir;

    static boolean printConsole;

    static UserStrategy strategy;

    static String appId;

    // 启动后 3 秒内发生过 crash
    static volatile boolean recentCrash;

    static final CrashInfo crashInfo = new CrashInfo();

    static final LogBuffer logBuffer = new LogBuffer();
}
