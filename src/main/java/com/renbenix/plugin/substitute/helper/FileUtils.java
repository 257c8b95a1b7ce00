/*
 * A single static helper; directories also count as 0, because only paths that pass isFile report
 * their length.
 */
package com.renbenix.plugin.substitute.helper;

import java.io.File;

/**
 * File helpers of the helper package.
 */
public class FileUtils {

    /** The size in bytes of the file at path; 0 when the path is empty or names no file. */
    public static long getFileSize(String path) {
        if (path == null || path.isEmpty()) {
            return 0;
        }
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }
}
