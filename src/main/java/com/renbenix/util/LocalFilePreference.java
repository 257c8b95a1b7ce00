package com.renbenix.util;

import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obtenix.qmsdk.QMCoreApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The local settings file qm.ini ("key=value" lines, UTF-8) in the app's folder on external
 * storage. It outlives the preferences, and the reset in the settings screens deletes it along
 * with them.
 */
public class LocalFilePreference {

    private static final String INI_NAME = "qm.ini";

    /** The folder of qm.ini: the given folder name under external storage. */
    public static File getIniFileDir(String parentName) {
        return new File(Environment.getExternalStorageDirectory(), parentName);
    }

    /**
     * Loads every entry of qm.ini into the preferences, e.g. server_public_key and
     * client_private_key after the stored keys failed. Without the file nothing changes.
     */
    public static void decrept() {
        File ini = new File(getIniFileDir(QMCoreApi.getParentFileName()), INI_NAME);
        if (!ini.isFile()) {
            return;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(ini);
            props.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        for (String name : props.stringPropertyNames()) {
            PreferenceUtil.getInstance().setString(name, props.getProperty(name));
        }
    }
}
