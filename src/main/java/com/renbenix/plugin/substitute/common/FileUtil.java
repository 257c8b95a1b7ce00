/*
 * Resolves the album directory and copies a directory tree. getOldPicFilePath prefers the stored
 * "photopath" preference and otherwise falls back to a path under external storage. copyFolder
 * walks the source recursively, making each target directory as it goes and copying plain files
 * through copyFile.
 */
package com.renbenix.plugin.substitute.common;

import android.os.Environment;

import com.renbenix.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 相册目录与目录复制
 */
public class FileUtil {

    /**
     * 当前相册目录:偏好 "photopath"(备份后指向新目录),未设置时为 <外部存储>/<应用目录>/photo
     */
    public static String getOldPicFilePath() {
        String def = Environment.getExternalStorageDirectory() + "/" + CommonUtils.getAppParentFileName() + "/photo";
        String path = PreferenceUtil.getInstance().getString("photopath", "");
        // An empty preference selects the default, and so does an unset one, since an unset
        // preference reads as "".
        return path.isEmpty() ? def : path;
    }

    /**
     * 把 from 目录下的所有文件(含子目录)复制到 to 目录
     */
    public static boolean copyFolder(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        // Fails before copying anything when the source is not a directory or the target directory
        // neither exists nor can be made.
        if (!src.isDirectory() || (!dst.isDirectory() && !dst.mkdirs())) {
            return false;
        }
        File[] files = src.listFiles();
        if (files == null) {
            return true;
        }
        // A failed entry does not stop the walk: the other entries are still copied, but the
        // result becomes false. Example: three files with one unreadable gives two copies and
        // false.
        boolean ok = true;
        for (File f : files) {
            File target = new File(dst, f.getName());
            if (f.isDirectory()) {
                ok &= copyFolder(f.getPath(), target.getPath());
            } else {
                ok &= copyFile(f, target);
            }
        }
        return ok;
    }

    /**
     * Copies in 8 KB chunks; any exception returns false.
     */
    private static boolean copyFile(File from, File to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
