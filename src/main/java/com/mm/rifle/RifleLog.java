/*
 * Offers two logging paths. The public d/i/w/e methods drop calls whose tag or message is null or
 * empty, echo to the console, and append to Config.logBuffer when their level is above the upload
 * threshold. The package-private log* methods are the library's own diagnostics, whose behaviour
 * the block comment below already describes. The public methods echo through those same methods,
 * so their console output also depends on Config.printConsole.
 */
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

    public static void d(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            // Passes through logDebug, which also checks Config.printConsole, so console output
            // needs both sPrintConsole and Config.printConsole to be true.
            logDebug(tag, msg);
        }
        // Strictly greater than the threshold: with the default V(1), every level is appended;
        // with D, d() is dropped but i() is appended.
        if (sUploadLevel.getValue() < RifleLog.LogLevel.D.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.D.name(), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            logInfo(tag, msg);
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
            logWarn(tag, msg);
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
            logError(tag, msg);
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.E.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.E.name(), msg);
        }
    }

    public static void e(String tag, String msg, Throwable thr) {
        if (isNull(tag, msg)) {
            return;
        }

        if (sPrintConsole) {
            // The stack trace is joined to the message with a newline and passed without args, so
            // any % in it is kept as text.
            logError(tag, msg + '\n' + Log.getStackTraceString(thr));
        }
        if (sUploadLevel.getValue() < RifleLog.LogLevel.E.getValue()) {
            Config.logBuffer.appendLog(RifleLog.LogLevel.E.name(), msg + '\n' + Log.getStackTraceString(thr));
        }
    }

    /**
     * An empty string counts as missing, e.g. d("T", "") logs nothing.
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
     * Setting E stops all uploads, because no level is above 5.
     */
    public static void setUploadLevel(RifleLog.LogLevel uploadLevel) {
        RifleLog.sUploadLevel = uploadLevel;
    }

    /*
     * The library's own console output, below: it does nothing unless Config.printConsole. Output
     * goes to crashLog when set, otherwise to android Log.
     */

    static ICrashLog crashLog;

    static void logDebug(String tag, String message, Object... args) {
        if (!Config.printConsole) {
            return;
        }

        String content;
        // Without args the message is used verbatim, so a literal % in it is kept as it is.
        if (args == null || args.length == 0) {
            content = message;
        } else {
            // A message whose format does not match its args throws an IllegalFormatException from
            // String.format to the caller.
            content = String.format(message, args);
        }

        if (crashLog != null) {
            crashLog.d(tag, content);
        } else {
            Log.d(tag, content);
        }
    }

    static void logInfoTagged(String message, Object... args) {
        logInfo("Rifle", message, args);
    }

    static void logInfo(String tag, String message, Object... args) {
        if (!Config.printConsole) {
            return;
        }

        String content;
        if (args == null || args.length == 0) {
            content = message;
        } else {
            content = String.format(message, args);
        }

        if (crashLog != null) {
            crashLog.i(tag, content);
        } else {
            Log.i(tag, content);
        }
    }

    static void logWarn(String tag, String message, Object... args) {
        if (!Config.printConsole) {
            return;
        }

        String content;
        if (args == null || args.length == 0) {
            content = message;
        } else {
            content = String.format(message, args);
        }

        if (crashLog != null) {
            crashLog.w(tag, content);
        } else {
            Log.w(tag, content);
        }

    }

    static void logErrorTagged(String message, Object... args) {
        logError("Rifle", message, args);
    }

    static void logError(String tag, String message, Object... args) {
        if (!Config.printConsole) {
            return;
        }

        String content;
        if (args == null || args.length == 0) {
            content = message;
        } else {
            content = String.format(message, args);
        }

        if (crashLog != null) {
            crashLog.e(tag, content);
        } else {
            Log.e(tag, content);
        }
    }

    /**
     * Uses tag "Rifle" and writes at debug level through logDebug.
     */
    static void logDebugTagged(String message, Object... args) {
        logDebug("Rifle", message, args);
    }

    static void logThrowable(Throwable throwable) {
        logThrowableWithTag("Rifle", throwable);
    }

    static void logThrowableWithTag(String tag, Throwable throwable) {
        if (!Config.printConsole) {
            return;
        }

        if (crashLog != null) {
            // The custom logger receives the Throwable itself; android Log receives it as
            // stack-trace text.
            crashLog.printError(tag, throwable);
        } else {
            Log.e(tag, Log.getStackTraceString(throwable));
        }
    }

    /**
     * Levels are compared by their numeric value, from V(1) up to E(5).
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
