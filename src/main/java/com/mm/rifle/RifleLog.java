package com.mm.rifle;

import android.util.Log;

/**
 * 日志
 */
public class RifleLog {

    // true 的时候使用 Log 输出日志到控制台
    private static boolean sPrintConsole;

    // 只上传级别高于该值的日志
    private static RifleLog.LogLevel sUploadLevel = RifleLog.LogLevel.V;

    /**
     * Each level goes to the console when enabled, and to the upload buffer only when its value is
     * strictly above sUploadLevel. With the default V, levels D through E are buffered.
     */
    public static void d(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            RifleLog2.logDebug(tag, msg);
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.D.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.D.name(), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            RifleLog2.logInfo(tag, msg);
        }

        if (sUploadLevel.getValue() < RifleLog.LogLevel.I.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.I.name(), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            RifleLog2.logWarn(tag, msg);
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.W.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.W.name(), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            RifleLog2.logError(tag, msg);
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.E.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.E.name(), msg);
        }
    }

    /**
     * The stack trace is appended after a newline in both outputs.
     */
    public static void e(String tag, String msg, Throwable thr) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            RifleLog2.logError(tag, msg + '\n' + Log.getStackTraceString(thr));
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.E.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.E.name(), msg + '\n' + Log.getStackTraceString(thr));
        }
    }

    /**
     * An entry with a null or empty tag or message is dropped entirely.
     */
    private static boolean isNull(Object... os) {
        if (os == null) {
            return true;
        }

        for (Object o : os) {
            if (o == null || "".equals(o)) {
                return true;
            }
        }
        return false;
    }

    public static void setPrintConsole(boolean print) {
        RifleLog.sPrintConsole = print;
    }

    /**
     * Passing E stops all buffering, because no level is above 5.
     */
    public static void setUploadLevel(RifleLog.LogLevel uploadLevel) {
        RifleLog.sUploadLevel = uploadLevel;
    }

    /**
     * Comparisons use these values, not the ordinals.
     */
    public enum LogLevel {
        V(1),
        D(2),
        I(3),
        W(4),
        E(5);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getValue() {
            return level;
        }
    }
}
