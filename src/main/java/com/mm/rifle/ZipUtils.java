/*
 * Writes a folder's files into a ZipOutputStream the caller opened, with entryName before each
 * entry name; the caller must finish and close the stream.
 */
package com.mm.rifle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩 crash 文件夹
 */
class ZipUtils {

    /**
     * Writes the files of dir under entryName, e.g. "crash/basic.json"; folders are entered only
     * when recursive, each with its own entry so an empty one is kept.
     */
    public static void zip(File dir, ZipOutputStream zos, String entryName, boolean recursive) throws IOException {
        // listFiles is null when dir is not a readable folder, and then nothing is added.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // One buffer serves every file at this level; each nested call allocates its own.
        byte[] buffer = new byte[8192];
        for (File file : files) {
            String name = entryName + "/" + file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    // The trailing slash marks a folder entry in the zip format.
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    zos.closeEntry();
                    zip(file, zos, name, true);
                }
                continue;
            }
            zos.putNextEntry(new ZipEntry(name));
            InputStream is = new FileInputStream(file);
            try {
                int len;
                while ((len = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            // Each file's entry is closed before the next one starts, because ZipOutputStream
            // writes one entry at a time.
            zos.closeEntry();
        }
    }
}
