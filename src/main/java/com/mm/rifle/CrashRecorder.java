/*
 * Records crash details to disk and tells the host app about crashes. saveBasicInfo gathers app,
 * device, memory and storage data into the shared Config.crashInfo, writes it into a crash
 * directory and moves the flushed log buffer beside it. saveLog keeps a rolling set of numbered
 * text logs in the log directory. markRecentCrash and notifyCrash set a shared flag and call the
 * user's callback. saveBasicInfo, markRecentCrash and notifyCrash read static Config fields, so
 * Config must be filled before they run.
 */
package com.mm.rifle;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

class CrashRecorder {

    /**
     * Default strategy built on the first getStrategy call and returned on every later call;
     * saveBasicInfo reads Config.strategy, not this field.
     */
    private static UserStrategy strategy;

    /**
     * Synchronized so that concurrent first calls build only one default: crashes are not
     * consumed, and both the Java and the native collectors are on.
     */
    static synchronized UserStrategy getStrategy(Context context) {
        if (strategy == null) {
            strategy = new UserStrategy.Builder().consumeCrash(false)
                    .enableJavaCollector(true)
                    .enableNativeCollector(true)
                    .build();
        }
        return strategy;
    }

    /**
     * Fills Config.crashInfo, writes it as basic.json into crashDir, then moves the log buffer's
     * folder into "logs". Returns false only when basic.json cannot be written. Config.context and
     * Config.crashInfo are used without null checks, so Config must be set up first.
     */
    public static boolean saveBasicInfo(File crashDir, CrashType crashType, String threadName, String threadId) {
        // Only the channel lookup below checks this for null.
        UserStrategy currentStrategy = Config.strategy;

        Context context = Config.context;
        String packageName = context.getPackageName();
        String processName = CrashUtils.getProcessName(Config.context);
        String versionName = CrashUtils.getAppVersion(Config.context, Config.strategy);
        String abi = Build.CPU_ABI;
        String packageVersion = CrashUtils.getPackageVersion();
        int rifleVersion = CrashUtils.getRifleVersion();
        String device = CrashUtils.getDevice();
        String brand = CrashUtils.getBrand();
        Config.crashInfo.setPackageName(packageName);
        Config.crashInfo.setProcessName(processName);
        Config.crashInfo.setAppVersionCode(CrashUtils.getVersionCode(Config.context, Config.strategy));
        Config.crashInfo.setAppVersion(versionName);
        Config.crashInfo.setPackageVersion(packageVersion);
        Config.crashInfo.setRifleVersion(rifleVersion);
        Config.crashInfo.setArchitecture(abi);
        Config.crashInfo.setModel(device);
        Config.crashInfo.setManufacturer(brand);
        // The channel is set only when a strategy exists and returns a non-null channel; otherwise
        // crashInfo keeps whatever channel it already held.
        if (currentStrategy != null) {
            String channel = currentStrategy.getChannel();
            if (channel != null) {
                Config.crashInfo.setChannel(channel);
            }
        }

        long currentTimeMillis = System.currentTimeMillis();
        Config.crashInfo.setCrashTimeMillis(currentTimeMillis);
        // The stored message is the thread name followed by its id in parentheses, e.g. "main(1)".
        Config.crashInfo.setCrashMessage(threadName + "(" + threadId + ")");
        Config.crashInfo.setForeground(CrashUtils.isForeground(Config.context) ? 1 : 0);
        Config.crashInfo.setCrashType(crashType);
        Config.crashInfo.setNetworkType(CrashUtils.getNetworkType(Config.context));
        Config.crashInfo.setProcessInfo(ProcessInfo.collect());

        Config.crashInfo.setUptime(CrashUtils.getUptime(Config.context));

        // The sdk version number repeats the rifle version read above.
        Config.crashInfo.setSdkVersionNumber(rifleVersion);

        try {
            Config.crashInfo.setNativeSdkVersionNumber(1001000L);
        } catch (Throwable e) {
            if (Config.strategy.isEnableNativeCollector()) {
                RifleLog.logErrorTagged("do not find native lib");
                RifleLog.logThrowable(e);
            }
        }

        long totalMem = CrashUtils.getTotalMemory();
        long freeMem = CrashUtils.getAvailableMemory(Config.context);
        // ramLeft is the free share of memory as a whole percent, truncated: 1000 free of 4000
        // total gives (int)(100.0f * 1000 / 4000) = 25. A non-positive reading of either value
        // stores -1 instead, which also keeps the division away from zero.
        if (totalMem <= 0L || freeMem <= 0L) {
            Config.crashInfo.setRamLeft(-1);
        } else {
            int freeRatio = (int) ((100.0f * freeMem) / totalMem);
            Config.crashInfo.setRamLeft(freeRatio);
        }

        Config.crashInfo.setTotalStorage(CrashUtils.getTotalStorage());
        Config.crashInfo.setAvailableStorage(CrashUtils.getAvailableStorage());
        Config.crashInfo.setSystemInfo(SystemInfo.collect());
        Config.crashInfo.setApplicationId(context.getPackageName());
        Config.crashInfo.setFirstInstallTime(CrashUtils.getFirstInstallTime(context));

        // The same string is both logged and written as basic.json, so crashInfo.toString()
        // decides the file's contents.
        String report = Config.crashInfo.toString();
        RifleLog.logInfoTagged("crash happen, basicInfo: %s", report);
        File basic = new File(crashDir, "basic.json");
        try {
            CrashUtils.writeFile(basic, report);

        } catch (IOException e2) {
            RifleLog.logThrowable(e2);
            // On a write failure the logs are not moved and the method stops here.
            crashDir.delete();
            return false;
        }

        // Flushing first makes entries still held in the buffer reach disk before its folder is
        // moved under crashDir.
        Config.logBuffer.flushSync();
        File logFile = new File(crashDir, "logs");
        Config.logBuffer.moveLogFile(logFile);
        return true;
    }

    /**
     * Appends log to a new file log_N.txt, where N is one more than the highest number found, then
     * deletes the lowest-numbered file when the count before writing was at least maxNumber. Null
     * or blank text is ignored. Example: with log_3, log_5 and log_7 present and maxNumber 3, the
     * text goes to log_8.txt and log_3.txt is deleted.
     */
    public static void saveLog(int maxNumber, String log) {
        if (log == null || "".equals(log.trim())) {
            return;
        }

        File logDir = CrashUtils.getLogDir();
        // Accepts names containing "log_" and ".txt" with an integer between them; any other name,
        // including one where ".txt" comes before "log_", makes substring or parseInt throw and is
        // rejected.
        File[] logFiles = logDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename == null) {
                    return false;
                }

                String pref = "log_";
                String suf = ".txt";
                int pref_index = filename.indexOf(pref);
                int suf_index = filename.indexOf(suf);

                if (pref_index == -1 || suf_index == -1) {
                    return false;
                }
                try {
                    int start = pref_index + pref.length();
                    int end = suf_index;
                    Integer.parseInt(filename.substring(start, end));
                } catch (Exception e3) {
                    RifleLog.logThrowable(e3);
                    return false;
                }

                return true;
            }
        });

        int logFilesNum = 0;
        File oldFile = null;
        // With no matching files, numbering starts at log_1.txt and nothing is deleted.
        int maxNo = 1;
        if (logFiles != null && logFiles.length != 0) {
            int minNo = -1;
            int maxNo2 = 0;
            logFilesNum = logFiles.length;
            File earliestFile = null;
            for (File file : logFiles) {
                String name = file.getName();
                // The number is read between the last underscore and the last dot, which gives 12
                // for a name like log_12.txt.
                String no = name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf("."));
                try {
                    int i = Integer.parseInt(no);
                    maxNo2 = Math.max(maxNo2, i);
                    if (earliestFile == null || i < minNo) {
                        earliestFile = file;
                        minNo = i;
                    }
                } catch (Exception e2) {
                    RifleLog.logThrowable(e2);
                }
            }
            maxNo = maxNo2 + 1;
            oldFile = earliestFile;
        }

        File newFile = new File(logDir, "log_" + maxNo + ".txt");
        try {
            CrashUtils.appendToFile(newFile, log, true);
        } catch (IOException e) {
            RifleLog.logThrowable(e);
        }
        // logFilesNum counts the files before the new one, so up to maxNumber + 1 can exist
        // briefly; the oldest is deleted even when the append failed.
        if (oldFile != null && logFilesNum >= maxNumber) {
            oldFile.delete();
        }
    }

    /**
     * Only ever sets the flag to true; a later call outside the window leaves an earlier true in
     * place.
     */
    public static void markRecentCrash() {
        long startTime = Config.crashInfo.getStartTimeMillis();
        long curTime = System.currentTimeMillis();
        // a crash within 3 seconds of the start time counts as recent
        if (curTime - startTime <= 3000) {
            Config.recentCrash = true;
        }
    }

    /**
     * Passes the throwable to the user's callback when one is configured; anything the callback
     * throws is logged and swallowed, and the result is true in every case.
     */
    public static boolean notifyCrash(Throwable tr) {
        try {
            UserStrategy strategy = Config.strategy;
            if (strategy != null) {
                CrashCallback callback = strategy.getCrashCallback();
                if (callback != null) {
                    callback.onRifleCrash(tr);
                }
            }

        } catch (Throwable t) {
            RifleLog.logThrowable(t);
        }
        return true;
    }
}
