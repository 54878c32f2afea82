/*
 * Turns stored crash directories into zip files and sends them, along with start reports, to a
 * server over HTTP. uploadCrashSync zips one directory into the zip folder, deletes the directory
 * and hands the zip to uploadWithRetry, which calls uploadCrash and through it requestServer; zips
 * whose upload fails stay on disk. uploadPendingCrashes runs on TaskExecutor, waits for
 * connectivity through a broadcast receiver when offline, then walks the origin tree and the zip
 * folder. The static uploading flag is shared by these runs so that only one goes through the
 * upload passes. Results reach the user's CrashCallback when Config.strategy has one.
 */
package com.mm.rifle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zips crash directories and uploads them to the crash server, which also gets the start reports.
 * Also scans stored crashes and leftover zip files for upload.
 */
public class CrashUploader {

    /**
     * Guards the upload passes in uploadPendingCrashes: getAndSet lets only the caller that flips
     * it from false go on, and the connectivity receiver reads it too.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Returns true only when the zip was built and the server accepted it. A directory whose crash
     * info cannot be read is deleted and reported as a failure.
     */
    public static boolean uploadCrashSync(File dir) {
        try {
            if (!dir.isDirectory()) {
                RifleLog.logInfoTagged("uploadCrashSync failed, error crash dir");
                return false;
            }
            File zipDir = CrashUtils.getZipDir();
            CrashInfo crashInfo = CrashUtils.readCrashInfo(dir);
            if (crashInfo == null) {
                RifleLog.logInfoTagged("basic info is null, upload crash failed");
                CrashUtils.deleteDir(dir);
                return false;
            } else {
                CrashType crashType = CrashType.parse(crashInfo.getCrashType());
                // The zip name is type, version code and a digest of the directory's absolute path
                // joined by underscores; the same directory always maps to the same name, so a
                // stale zip for it is replaced below. uploadWithRetry and the zip pass both split
                // this name on underscores.
                String prefix = crashType.toString() + '_' + crashInfo.getAppVersionCode() + '_' + CrashUtils.digest(dir.getAbsolutePath());
                File zipFile = new File(zipDir, prefix + ".zip");
                String crashName = dir.getName();
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                ZipOutputStream zos = null;
                try {
                    zos = new ZipOutputStream(new FileOutputStream(zipFile));
                    long t = System.currentTimeMillis();
                    ZipUtils.zip(dir, zos, "crash", true);
                    RifleLog.logInfoTagged("compress log file time: %s", (System.currentTimeMillis() - t));
                } catch (Throwable e) {
                    RifleLog.logThrowable(e);
                    return false;
                } finally {
                    if (zos != null) {
                        try {
                            zos.close();
                        } catch (IOException e2) {
                            RifleLog.logThrowable(e2);
                            // An unfinished zip is dropped, so dir is kept.
                            zipFile.delete();
                        }
                    }
                }

                // A missing zip here means closing failed and the zip was removed; the crash
                // directory is kept for a later scan.
                if (!zipFile.exists()) {
                    return false;
                }

                // The source directory is deleted before the upload, so from here on the zip is
                // the only copy; if the upload fails it stays in the zip folder for the second
                // pass of uploadPendingCrashes.
                CrashUtils.deleteDir(dir);
                long stime = System.currentTimeMillis();
                long size = zipFile.length();
                boolean ret = uploadWithRetry(zipFile, crashType, 1, true);
                RifleLog.logInfoTagged("upload zip(%d) file %s cost time: %d", size, crashName, System.currentTimeMillis() - stime);
                return ret;
            }

        } catch (Throwable t) {
            RifleLog.logThrowable(t);
        }

        return false;
    }

    /**
     * With retryCount 1 this makes at most two attempts: a first failure lowers the count to 0 and
     * calls again, and a second failure returns false at the count check. On success the zip is
     * deleted when discardIfSuccess is set and the callback receives the version part of the name.
     */
    private static boolean uploadWithRetry(File zipFile, CrashType crashType, int retryCount, boolean discardIfSuccess) {
        RifleLog.logInfoTagged("perform upload crash, type: %s, retry count: %d", crashType.toString(), retryCount);

        if (uploadCrash(zipFile, crashType)) {
            if (discardIfSuccess) {
                zipFile.delete();
            }
            String name = zipFile.getName();
            String[] splits = name.split("_");
            String version = "unknown";
            // Only a name splitting into exactly three parts yields a version, the middle part,
            // which is the version code in the name built by uploadCrashSync; otherwise "unknown"
            // is reported.
            if (splits.length == 3) {
                version = splits[1];
            }

            UserStrategy strategy = Config.strategy;
            if (strategy != null) {
                CrashCallback callback = strategy.getCrashCallback();
                if (callback != null) {
                    callback.onUploadSuccess(version);
                }
            }
            return true;

        } else {
            if (retryCount <= 0) {
                return false;
            }
            retryCount--;
            return uploadWithRetry(zipFile, crashType, retryCount, discardIfSuccess);
        }
    }

    public static void uploadPendingCrashes() {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                // Offline, a connectivity receiver is registered and the scan is skipped; when a
                // broadcast arrives with the network up and no upload flagged, this whole method
                // runs again. Each offline call registers another receiver.
                if (!NetworkUtil.isNetworkConnected(Config.context)) {
                    IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    Config.context.registerReceiver(new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // A receiver that sees an upload already flagged removes itself.
                            if (CrashUploader.uploading.get()) {
                                Config.context.unregisterReceiver(this);
                            }
                            if (NetworkUtil.isNetworkConnected(context) && !CrashUploader.uploading.get()) {
                                CrashUploader.uploadPendingCrashes();
                            }
                        }
                    }, intentFilter);
                    return;
                }

                if (uploading.getAndSet(true)) {
                    return;
                }

                // Crash directories are looked for three levels down: origin, then version, then
                // process, then crash.
                File originDir = CrashUtils.getOriginDir();

                File[] versionDirs = originDir.listFiles();
                if (versionDirs != null && versionDirs.length != 0) {

                    RifleLog.logInfoTagged("-->  start upload origin files");
                    for (File versionDir : versionDirs) {
                        File[] processDirs = versionDir.listFiles();
                        if (processDirs != null && processDirs.length != 0) {
                            for (File processDir : processDirs) {

                                File[] crashDirs = processDir.listFiles();
                                if (crashDirs != null && crashDirs.length != 0) {
                                    for (File crashDir : crashDirs) {
                                        File auth = new File(crashDir, ".auth");
                                        // Only crash directories holding a .auth file are
                                        // uploaded; others are left untouched.
                                        if (auth.exists()) {

                                            String crashName = crashDir.getName();
                                            boolean ret = uploadCrashSync(crashDir);

                                            if (ret) {
                                                notifyUploadResult(UploadType.REBOOT_SUCCESS);
                                            } else {
                                                notifyUploadResult(UploadType.REBOOT_FAILED);
                                            }

                                            RifleLog.logInfoTagged("==> %s : %b", crashName, ret);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // This pass runs whether or not the origin directory has entries. It picks up
                // zips kept by earlier failed uploads.
                File zipDir = CrashUtils.getZipDir();
                File[] files = zipDir.listFiles();
                if (files == null || files.length <= 0) {
                    return;
                }

                RifleLog.logInfoTagged("--> start upload zip files");
                for (File file : files) {
                    String name = file.getName();

                    // Anything in the zip folder that is not a .zip file is removed, directories
                    // recursively.
                    if (!name.endsWith(".zip")) {
                        if (file.isDirectory()) {
                            CrashUtils.deleteDir(file);
                        } else {
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        continue;
                    }

                    // A name with no underscore is removed too; otherwise the part before the
                    // first underscore is parsed as the crash type.
                    String[] splits = name.split("_");
                    if (splits.length <= 1) {
                        if (file.isDirectory()) {
                            CrashUtils.deleteDir(file);
                        } else {
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        continue;
                    }

                    CrashType crashType = CrashType.parse(splits[0]);

                    // Same two-attempt upload as for fresh crashes, deleting the zip on success so
                    // the next scan does not send it again.
                    boolean ret = uploadWithRetry(file, crashType, 1, true);

                    if (ret) {
                        notifyUploadResult(UploadType.UPLOAD_ZIP_SUCCESS);
                    } else {
                        notifyUploadResult(UploadType.UPLOAD_ZIP_FAILED);
                    }

                    RifleLog.logInfoTagged("==> %s : %b", name, ret);
                }
            }
        });
    }

    /**
     * Does nothing when there is no strategy or no callback.
     */
    private static void notifyUploadResult(UploadType type) {
        UserStrategy strategy = Config.strategy;
        if (strategy == null) {
            return;
        }

        CrashCallback callback = strategy.getCrashCallback();
        if (callback == null) {
            return;
        }
        callback.onUploadResponse(type);
    }

    /**
     * for upload file
     * @param file file path
     * @return is upload success
     */
    public static boolean uploadCrash(File file, CrashType crashType) {
        // These fields go as one JSON string under the requestDataSecret form key, next to the zip
        // in the multipart "file" part; platform is always 1.
        Map<String, Object> params = new HashMap<>();
        params.put("appid", Config.appId);
        params.put("appVersion", CrashUtils.getAppVersion(Config.context, Config.strategy));
        params.put("platform", 1);
        params.put("crashType", crashType.getValue());

        // The server base comes from the rifle.server system property, falling back to the
        // built-in default.
        return requestServer(System.getProperty("rifle.server", "https://api.example") + "/uploadCrash", "requestDataSecret", params, "file", file);
    }

    /**
     * for update code start time
     */
    public static void reportCodeStart() {
        // Runs on TaskExecutor and ignores the result, so a failed report is not retried; only
        // requestServer's own log lines record it.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("appid", Config.appId);
                params.put("appVersion", CrashUtils.getAppVersion(Config.context, Config.strategy));
                params.put("platform", 1);
                params.put("deviceId", CrashUtils.getDeviceId(Config.context));

                postParams(System.getProperty("rifle.server", "https://api.example") + "/uploadCodeStart", "requestDataSecret", params);
            }
        });

    }

    /**
     * just post params
     * @param url request url
     * @param key request key
     * @param params request params
     */
    private static boolean postParams(String url, String key, Map<String, Object> params) {
        // requestServer also rejects an empty map, so this early check only adds the null cases.
        if (key == null || params == null) {
            RifleLog.logDebugTagged("failed request server api, due error key or params");
            return false;
        }
        return requestServer(url, key, params, null, null);
    }

    /**
     * post params or upload a file to server
     * @param url server url
     * @param key json key
     * @param params json params
     * @return boolean result
     */
    private static boolean requestServer(String url, String key, Map<String, Object> params, String fileKey, File file) {
        // Offline, the call fails before any request is built.
        if (!NetworkUtil.isNetworkConnected(Config.context)) {
            RifleLog.logDebugTagged("network is not available");
            return false;
        }
        String result = null;

        // A request needs either a key with non-empty params or a file field with a file; with
        // both, the params travel as a form field alongside the file.
        boolean hasParams = (key != null && params != null && !params.isEmpty());
        boolean hasFile = (fileKey != null && file != null);

        if (!hasParams && !hasFile) {
            RifleLog.logDebugTagged("failed request server api, due error key or params");
            return false;
        }

        if (hasFile) {
            Map<String, String> param = null;
            if (hasParams) {
                String paramsJson = toJson(params);
                // If the params cannot be turned into JSON, the file is still sent without them.
                if (paramsJson != null) {
                    param = new HashMap<>();
                    param.put(key, paramsJson);
                }
            }
            result = MultipartUploader.upload(url, fileKey, file, param);
        } else {
            try {
                URL uploadUrl = new URL(url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) uploadUrl.openConnection();
                // 设置字符编码
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // Connecting and reading each give up after 15 seconds; the resulting IOException
                // is logged and leaves result null.
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setConnectTimeout(15000);

                httpURLConnection.connect();

                OutputStream os = httpURLConnection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                BufferedWriter bw = new BufferedWriter(osw);
                // The body is a single form pair, the key, an equals sign and the JSON text.
                bw.write(key + "=" + toJson(params));
                bw.flush();
                bw.close();
                osw.close();

                // Only a 200 response is read, and only its first line; any other status leaves
                // result null and the call returns false.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream is = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    if ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufferedReader.close();
                    result = sb.toString();
                }
            } catch (MalformedURLException e) {
                RifleLog.logThrowable(e);
            } catch (IOException e) {
                RifleLog.logThrowable(e);
            }
        }
        if (result != null) {
            try {
                // The reply must be JSON with an int code and a string message; a missing field
                // throws JSONException and counts as failure. Only code 10000 returns true.
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");
                RifleLog.logInfoTagged("server api request result: %s", message);
                switch (code) {
                    case 10000:
                        RifleLog.logDebugTagged("server api request success");
                        return true;
                    case 10001:
                        RifleLog.logDebugTagged("server api request failed, for server error");
                        return false;
                    case 10002:
                        RifleLog.logDebugTagged("server api request failed, for params error");
                        return false;
                    case 10003:
                        RifleLog.logDebugTagged("server api request failed, for auth failed");
                        return false;
                    default:
                        RifleLog.logInfoTagged("server api request failed, unknown code: %d", code);
                        return false;
                }
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
                return false;
            }
        } else {
            RifleLog.logInfoTagged("request server error");
            return false;
        }
    }

    /**
     * Copies each entry into a JSONObject; if any put fails the whole conversion returns null,
     * which in the file branch of requestServer means the file is sent with no params.
     */
    private static String toJson(Map<String, Object> params) {
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
                return null;
            }
        }
        return json.toString();
    }
}
