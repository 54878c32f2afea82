/*
 * Collects numbered log lines in memory and writes them out through CrashRecorder.saveLog, in the
 * background after every 100 lines. appendLog and drainBuffer synchronize on the instance. Saving
 * and moving the log directory share a separate monitor, so the two never overlap.
 */
package com.mm.rifle;

import android.os.Build;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Log Buffer
 */
class LogBuffer {

    private final Object lock;

    private StringBuilder buffer;

    private int count;

    LogBuffer() {
        buffer = new StringBuilder();
        count = 0;
        lock = "saveLocker";
    }

    public synchronized void appendLog(String level, String msg) {
        byte[] msgBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        } else {
            msgBytes = msg.getBytes(Charset.forName("UTF-8"));
        }

        if (msgBytes != null) {
            // Messages over 2048 UTF-8 bytes keep only their first 2048 bytes.
            if (msgBytes.length > 2048) {
                RifleLog.logDebugTagged("log split");
                msg = new String(msgBytes, 0, 2048);
            }
            // Line format is count|millis|level|msg; count never resets.
            buffer.append(count).append("|")
                    .append(System.currentTimeMillis()).append("|")
                    .append(level).append("|").append(msg).append("\n");
            count++;

            // Every 100th append schedules an asynchronous flush, e.g. at counts 100 and 200.
            if (count % 100 == 0) {
                TaskExecutor.execute(new FlushTask());
            }
        }
    }

    public synchronized String drainBuffer() {
        String str = buffer.toString();
        // Swapping in a new builder under the same lock as appendLog means no append is lost or
        // written twice.
        buffer = new StringBuilder();
        return str;
    }

    public void flushSync() {
        RifleLog.logInfoTagged("saveLog2FileSync, count: %d", count);
        synchronized (lock) {
            CrashRecorder.saveLog(10, drainBuffer());
        }
    }

    public void moveLogFile(File destFile) {
        synchronized (lock) {
            RifleLog.logDebugTagged("moveLogFilesAsync");
            CrashUtils.getLogDir().renameTo(destFile);
        }
    }

    private class FlushTask implements Runnable {

        @Override
        public void run() {
            flushSync();
        }
    }
}
