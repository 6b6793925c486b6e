/*
 * File helpers for installing packages: unzipFiles expands an archive under a directory, and
 * moveDirectory replaces a target directory by deleting it recursively and then renaming the
 * source onto it.
 */
package com.wellebex.gmubase.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileTool {

    /**
     * 解压zip中所有条目到dir，保留条目路径
     */
    public static void unzipFiles(File zip, String dir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are kept as relative paths under dir, so "js/app.js" lands in
                // dir/js/app.js.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file without a folder entry for it, so the parent is
                // created before writing.
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8192-byte chunks until read returns -1; FileOutputStream
                    // overwrites any file already there.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * 移动目录到to，已存在的to先被替换
     */
    public static boolean moveDirectory(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.isDirectory()) {
            return false;
        }
        // Clearing the target first gives renameTo a free destination; delete also copes with a
        // plain file or with nothing there.
        delete(target);
        target.getParentFile().mkdirs();
        return source.renameTo(target);
    }

    private static void delete(File file) {
        // listFiles is null for plain files and missing paths, which ends the recursion; children
        // go first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
