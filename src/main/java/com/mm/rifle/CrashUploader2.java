package com.mm.rifle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploader2 {

    /**
     * for upload file
     * @param file file path
     * @return is upload success
     */
    public static boolean uploadCrash(File file, CrashType crashType) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", Config.appId);
        params.put("appVersion", CrashUtils.getAppVersion(Config.context, Config.strategy));
        params.put("platform", 1);
        params.put("crashType", crashType.getValue());

        return requestServer(System.getProperty("rifle.server", "https://api.example") + "/uploadCrash", "requestDataSecret", params, "file", file);
    }

    /**
     * for update code start time
     */
    public static void reportCodeStart() {
        // Fire-and-forget on the executor; the result is ignored.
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
        // Rejects a null key or null params before any network check. An empty map passes here but
        // fails in requestServer.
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
        // Checked first, so nothing is sent while offline, even for invalid arguments.
        if (!NetworkUtil.isNetworkConnected(Config.context)) {
            RifleLog.logDebugTagged("network is not available");
            return false;
        }
        String result = null;

        // Params count only with a key and a non-empty map. At least params or a file is required.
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
                // If the params cannot be converted, the file is still sent without them.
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
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setConnectTimeout(15000);

                httpURLConnection.connect();

                OutputStream os = httpURLConnection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                BufferedWriter bw = new BufferedWriter(osw);
                // Body is the key, "=", then the params as JSON, e.g.
                // key={"appid":...,"platform":1}.
                bw.write(key + "=" + toJson(params));
                bw.flush();
                bw.close();
                osw.close();

                // Any status other than 200 leaves result null, so the call returns false.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream is = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // Only the first line of the response body is kept.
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
        // Only code 10000 counts as success. A reply that is not JSON, or lacks "code" or
        // "message", also returns false.
        if (result != null) {
            try {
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
     * Returns null if JSONObject rejects any entry. Key order follows the HashMap and is
     * unspecified.
     */
    private static String toJson(Map<String, Object> params) {
        JSONObject json = new JSONObject();
        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            try {
                json.put((String) entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
                return null;
            }
        }
        return json.toString();
    }
}
