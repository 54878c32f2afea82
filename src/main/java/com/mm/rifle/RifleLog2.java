package com.mm.rifle;

import android.util.Log;

/**
 * Logging helpers that do nothing unless Config.printConsole. Output goes to crashLog when set,
 * otherwise to android Log.
 */
class RifleLog2 {

    static ICrashLog crashLog;

    public static void logDebug(String tag, String message, Object... args) {
        if (!Config.printConsole) {
            return;
        }

        String content;
        // Without args the message is used verbatim, so a literal % in it is kept as it is.
        if (args == null || args.length == 0) {
            content = message;
        } else {
            content = String.format(message, args);
        }

        if (crashLog != null) {
            crashLog.d(tag, content);
        } else {
            Log.d(tag, content);
        }
    }

    /**
     * Uses tag "Rifle" and writes at info level through logInfo.
     */
    public static void logDebugTagged(String message, Object... args) {
        String tag = "Rifle";
        logInfo(tag, message, args);
    }

    public static void logInfo(String tag, String message, Object... args) {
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

    public static void logWarn(String tag, String message, Object... args) {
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

    /**
     * Uses tag "Rifle" and writes at error level through logError.
     */
    public static void logInfoTagged(String message, Object... args) {
        String tag = "Rifle";
        logError(tag, message, args);
    }

    public static void logError(String tag, String message, Object... args) {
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
     * Uses tag "Rifle" and writes the message as given, without formatting, at debug level.
     */
    public static void logMessage(String message) {
        logDebug("Rifle", message, (Object[]) null);
    }

    /**
     * Uses tag "Rifle" and writes the message as given, without formatting, at info level.
     */
    public static void logInfoMessage(String message) {
        logInfo("Rifle", message, (Object[]) null);
    }

    public static void logThrowable(Throwable throwable) {
        String defaultTag = "Rifle";
        logThrowableWithTag(defaultTag, throwable);
    }

    /**
     * Writes the full stack trace of the throwable.
     */
    public static void logThrowableWithTag(String tag, Throwable throwable) {
        if (!Config.printConsole) {
            return;
        }

        if (crashLog != null) {
            crashLog.printError(tag, throwable);
        } else {
            Log.e(tag, Log.getStackTraceString(throwable));
        }
    }
}
