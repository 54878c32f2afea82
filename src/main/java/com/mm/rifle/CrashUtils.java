/*
 * Gathers device and app facts for crash reports, lays out the crash folders under
 * Config.crashDir, and reads and writes files as UTF-8 text or raw bytes. Several methods read
 * Config.context, Config.strategy or Config.crashDir directly, so those fields must be set before
 * the first call; the rest take a Context. A crash folder path is built from origin, the app
 * version, the process name, and then the type with the current time, and readCrashInfo turns its
 * basic.json back into a CrashInfo. Most failures are logged through RifleLog and become null or
 * 0; the file helpers throw IOException instead.
 */
package com.mm.rifle;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 工具方法: 设备和应用信息, crash 目录, 文件读写
 */
class CrashUtils {

    // 库的版本号, 与 basic.json 中的 sdkVersionNumber 相同
    private static final int RIFLE_VERSION = 1006004;

    //=================设备和应用信息=====================

    public static String getProcessName(Context context) {
        // From API 28 the name comes straight from Application; older releases search the running
        // processes for this pid and fall back to the package name when none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager.RunningAppProcessInfo info = getMyProcessInfo(context);
        return info == null ? context.getPackageName() : info.processName;
    }

    // 当前进程在 ActivityManager 中的信息, 找不到时为 null
    private static ActivityManager.RunningAppProcessInfo getMyProcessInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or its process list may be null, and both cases end in the null
        // return below.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The strategy's version name when set, else the installed package's.
     */
    public static String getAppVersion(Context context, UserStrategy strategy) {
        // An empty version name in the strategy counts as unset, so the installed package's name
        // is used.
        if (strategy != null && !TextUtils.isEmpty(strategy.getVersionName())) {
            return strategy.getVersionName();
        }
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * The strategy's version code when set, else the installed package's.
     */
    public static String getVersionCode(Context context, UserStrategy strategy) {
        if (strategy != null && !TextUtils.isEmpty(strategy.getVersionCode())) {
            return strategy.getVersionCode();
        }
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return null;
        }
        // From API 28 the long version code is used, before that the int versionCode; either way
        // the number becomes a string, e.g. 42 gives "42".
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    public static long getFirstInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package cannot be found.
        return info == null ? 0L : info.firstInstallTime;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            RifleLog.logThrowable(e);
            return null;
        }
    }

    // e.g. 1006004 gives "1.6.4"
    public static String getPackageVersion() {
        // Each part takes three decimal digits: 1006004 / 1000000 is 1, 1006004 / 1000 % 1000 is
        // 6, and 1006004 % 1000 is 4.
        return RIFLE_VERSION / 1000000 + "." + RIFLE_VERSION / 1000 % 1000 + "." + RIFLE_VERSION % 1000;
    }

    public static int getRifleVersion() {
        return RIFLE_VERSION;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = getMyProcessInfo(context);
        // Only IMPORTANCE_FOREGROUND counts; any other importance, or no matching process, gives
        // false.
        return info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The active network's type name, e.g. "WIFI", or "NONE" when offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected also gives "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /**
     * Milliseconds since this process started; before API 24, since init.
     */
    public static long getUptime(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both values are on the elapsedRealtime clock, so a change of the wall clock does not
            // affect the difference.
            return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        }
        // The fallback uses the wall clock against the start time stored in Config.crashInfo, so
        // it moves if the user changes the clock.
        return System.currentTimeMillis() - Config.crashInfo.getStartTimeMillis();
    }

    /**
     * Bytes, from MemTotal in /proc/meminfo; 0 when it cannot be read.
     */
    public static long getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("MemTotal:")) {
                        // A line such as "MemTotal: 3809612 kB" loses every non-digit and leaves
                        // 3809612, which times 1024 gives bytes; only the first MemTotal line is
                        // used.
                        return Long.parseLong(line.replaceAll("\\D+", "")) * 1024L;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any failure, including an unreadable file or a bad number, ends in the 0 return.
            RifleLog.logThrowable(e);
        }
        return 0L;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0L;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    // 应用数据所在分区的字节数
    public static long getTotalStorage() {
        // Needs Config.context set; the figures are for the partition that holds the app's files
        // folder.
        return Config.context.getFilesDir().getTotalSpace();
    }

    public static long getAvailableStorage() {
        return Config.context.getFilesDir().getUsableSpace();
    }

    //=================crash 目录=====================

    public static String getCrashBaseDir(Context context) {
        // Creates <files dir>/rifle when it is absent; this path is what Config.crashDir holds.
        return makeDir(new File(context.getFilesDir(), "rifle")).getAbsolutePath();
    }

    // crash 文件夹: origin/<app version>/<process>/<type>_<time>
    public static File getOriginDir() {
        return makeDir(new File(Config.crashDir, "origin"));
    }

    public static File getZipDir() {
        return makeDir(new File(Config.crashDir, "zip"));
    }

    public static File getLogDir() {
        return makeDir(new File(Config.crashDir, "log"));
    }

    private static File makeDir(File dir) {
        // A folder that already exists is kept as it is. One that cannot be made is only logged
        // and still returned, so later writes into it fail at the caller.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            RifleLog.logInfoTagged("can not create dir %s", dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Returns null when the folder cannot be created.
     */
    public static File createCrashDir(CrashType type) {
        // String.valueOf turns a null version into the folder name "null" instead of failing.
        File versionDir = new File(getOriginDir(), String.valueOf(getAppVersion(Config.context, Config.strategy)));
        File processDir = new File(versionDir, getProcessName(Config.context));
        // The type's string form plus the current millisecond keeps crashes apart, but two crashes
        // of the same type in the same millisecond would get the same name.
        File crashDir = new File(processDir, type + "_" + System.currentTimeMillis());
        // mkdirs also returns false when the folder already exists, so a name clash is treated as
        // a failure.
        if (!crashDir.mkdirs()) {
            RifleLog.logInfoTagged("create crash dir failed: %s", crashDir.getAbsolutePath());
            return null;
        }
        return crashDir;
    }

    /**
     * Reads basic.json of a crash folder; null when it is missing or unreadable.
     */
    public static CrashInfo readCrashInfo(File crashDir) {
        File basic = new File(crashDir, "basic.json");
        if (!basic.isFile()) {
            return null;
        }
        try {
            // Decoded as UTF-8, the same charset that writeFile uses.
            return new CrashInfo(new String(readFile(basic), "UTF-8"));
        } catch (IOException e) {
            RifleLog.logThrowable(e);
            return null;
        }
    }

    // md5 的十六进制
    public static String digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff and not as a
            // sign-extended value; 16 bytes give 32 hex characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    //=================文件读写=====================

    public static void writeFile(File file, String text) throws IOException {
        // Replaces any existing content; appendToFile with append true adds to the end instead.
        appendToFile(file, text, false);
    }

    public static void appendToFile(File file, String text, boolean append) throws IOException {
        OutputStream os = new FileOutputStream(file, append);
        try {
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    public static void copyFile(File src, File dest) throws IOException {
        OutputStream os = new FileOutputStream(dest);
        try {
            // The whole source is read into memory first, so a large file costs its full size in
            // heap.
            os.write(readFile(src));
        } finally {
            os.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    public static void deleteDir(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion stops
        // there and only delete runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Children are deleted first because File.delete fails on a folder that is not empty; a
        // failed delete is ignored.
        dir.delete();
    }
}
