/*
 * Receives a NativeCrashDescriptor when the native layer reports a crash.
 */
package com.mm.rifle;

/**
 * native 层发生 crash 时回调, 在发生 crash 的线程上调用
 */
public interface NativeCrashCallback {

    void onCrash(NativeCrashDescriptor descriptor);
}
