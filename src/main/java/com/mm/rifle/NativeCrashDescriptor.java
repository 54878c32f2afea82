/*
 * Immutable value for a native crash that holds the crashing thread's name and id and the path of
 * the dump file, with a toString for logging.
 */
package com.mm.rifle;

/**
 * native crash 的描述, 由 native 库创建
 */
public class NativeCrashDescriptor {

    private final String threadName;

    private final long threadId;

    // native 库写下的 dump 文件
    private final String dumpFilePath;

    /**
     * Values are stored as given and are not checked.
     */
    public NativeCrashDescriptor(String threadName, long threadId, String dumpFilePath) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.dumpFilePath = dumpFilePath;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getDumpFilePath() {
        return dumpFilePath;
    }

    @Override
    public String toString() {
        return "NativeCrashDescriptor{threadName=" + threadName + ", threadId=" + threadId
                + ", dumpFilePath=" + dumpFilePath + "}";
    }
}
