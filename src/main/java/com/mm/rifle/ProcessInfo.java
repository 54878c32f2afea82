/*
 * Takes a snapshot of the current process as a JSONObject: its ids, the thread count, and the Java
 * heap figures from Runtime in bytes.
 */
package com.mm.rifle;

import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前进程的信息
 */
class ProcessInfo {

    public static JSONObject collect() {
        JSONObject json = new JSONObject();
        Runtime runtime = Runtime.getRuntime();
        try {
            json.put("pid", Process.myPid());
            json.put("uid", Process.myUid());
            // activeCount is an estimate of the threads in the caller's thread group, not of the
            // whole process.
            json.put("threadCount", Thread.activeCount());
            json.put("maxMemory", runtime.maxMemory());
            json.put("totalMemory", runtime.totalMemory());
            json.put("freeMemory", runtime.freeMemory());
        } catch (JSONException e) {
            // On a JSONException the fields already put are kept.
            RifleLog.logThrowable(e);
        }
        return json;
    }
}
