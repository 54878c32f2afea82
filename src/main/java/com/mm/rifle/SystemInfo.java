/*
 * Takes a snapshot of the Build fields for the OS release and hardware as a JSONObject; on a
 * JSONException the fields already put are kept.
 */
package com.mm.rifle;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统的信息
 */
class SystemInfo {

    public static JSONObject collect() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("release", Build.VERSION.RELEASE);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("hardware", Build.HARDWARE);
            json.put("board", Build.BOARD);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
        return json;
    }
}
