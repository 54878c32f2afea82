/*
 * Results of uploading crashes saved by an earlier run, from folders or from zips.
 */
package com.mm.rifle;

/**
 * 启动时上传已有 crash 的结果
 */
public enum UploadType {
    // origin 目录中的 crash 文件夹
    REBOOT_SUCCESS,
    REBOOT_FAILED,
    // zip 目录中遗留的压缩包
    UPLOAD_ZIP_SUCCESS,
    UPLOAD_ZIP_FAILED
}
