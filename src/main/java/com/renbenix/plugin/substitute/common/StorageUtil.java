/*
 * Reports fixed candidate storage paths, plus the primary external storage, and their free space
 * in bytes through StatFs. Every space getter goes through availableSpace.
 */
package com.renbenix.plugin.substitute.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 可用于备份的存储位置及其剩余空间(字节);位置不存在时空间为 0
 */
public class StorageUtil {
    private static final String SDCARD2 = "/storage/sdcard1";
    private static final String EMMC = "/mnt/emmc";
    private static final String OTHER_EXTERNAL = "/storage/extsd";

    private static long availableSpace(String path) {
        File dir = new File(path);
        // A missing path or a plain file reports 0 without calling StatFs.
        if (!dir.isDirectory()) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(path);
            // Free bytes are the blocks available to the app times the block size; for example,
            // 1000 blocks of 4096 bytes give 4,096,000. The long getters avoid int overflow on
            // large volumes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static long getExternaltStorageAvailableSpace() {
        return availableSpace(getExternalStorageDirectory());
    }

    public static String getSdcard2StorageDirectory() {
        return SDCARD2;
    }

    public static long getSdcard2StorageAvailableSpace() {
        return availableSpace(SDCARD2);
    }

    public static String getEmmcStorageDirectory() {
        return EMMC;
    }

    public static long getEmmcStorageAvailableSpace() {
        return availableSpace(EMMC);
    }

    public static String getOtherExternalStorageDirectory() {
        return OTHER_EXTERNAL;
    }

    public static long getOtherExternaltStorageAvailableSpace() {
        return availableSpace(OTHER_EXTERNAL);
    }
}
