/*
 * Chooses the target folder, creates it if needed, and writes the bitmap as a JPEG at quality 90
 * under the file-name part of name. It returns whether every step succeeded.
 */
package com.renbenix.plugin.substitute.helper;

import android.graphics.Bitmap;
import android.os.Environment;

import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 把图片保存为 JPEG:toAlbum 为 true 时存入相册目录,否则存入聊天图片目录;name 中的路径只取文件名
 */
public class BitmapSaver {

    public static boolean save(Bitmap bitmap, String name, boolean toAlbum) {
        if (bitmap == null || name == null) {
            return false;
        }
        String dir = toAlbum ? FileUtil.getOldPicFilePath()
                : Environment.getExternalStorageDirectory() + "/" + CommonUtils.getAppParentFileName() + "/chatphoto";
        File folder = new File(dir);
        // A path that exists but is not a directory, or one that mkdirs cannot create, returns
        // false.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        // Only the text after the last '/' names the file, so "x/y/p.jpg" writes p.jpg; an
        // existing file of that name is overwritten.
        File file = new File(folder, name.substring(name.lastIndexOf('/') + 1));
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
