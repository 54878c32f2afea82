/*
 * Abstract base for crash event hooks: every method is empty, so a subclass overrides only the
 * events it cares about.
 */
package com.mm.rifle;

/**
 * 与crash相关的回调
 */

public abstract class CrashCallback {

    public void onRifleCrash(Throwable throwable) {

    }

    public void onCrashStart(CrashType type, String stackTrace) {

    }

    public void onCrashSaved(boolean success) {

    }

    public void onUploadResponse(UploadType type) {

    }

    public void onUploadSuccess(String versionCode) {

    }

    /**
     * NativeCollector passes the elapsed milliseconds spent handling the crash.
     */
    public void onCrashHandle(long duration) {

    }

}
