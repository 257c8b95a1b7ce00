/*
 * Maps a server URI to a file under the app's download_cache folder on external storage, keeping
 * only the text after the last '/'. A URI without '/' is used whole, and "a/b/c.amr" maps to
 * ".../download_cache/c.amr".
 */
package com.renbenix.plugin.substitute.helper;

import android.os.Environment;

import com.renbenix.plugin.substitute.common.CommonUtils;

/**
 * 服务器上的录音路径对应的本地缓存文件(与 download_cache 下载目录一致)
 */
public class AudioPathUtil {

    public static String getLocalPath(String uri) {
        return Environment.getExternalStorageDirectory() + "/" + CommonUtils.getAppParentFileName()
                + "/download_cache/" + uri.substring(uri.lastIndexOf('/') + 1);
    }
}
