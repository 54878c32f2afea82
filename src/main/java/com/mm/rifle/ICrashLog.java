/*
 * Logger set by the app that receives the library's messages by level, and throwables through
 * printError.
 */
package com.mm.rifle;

/**
 * 自定义日志输出, 通过 Rifle.setLogger 设置
 */
public interface ICrashLog {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void printError(String tag, Throwable throwable);
}
