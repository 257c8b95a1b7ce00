// Stand-in for the host framework's log helper com.ryg.utils.LOG (dynamic-load-apk): not the real
// library; it writes to android.util.Log.
package com.ryg.utils;

import android.util.Log;

public class LOG {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
