// Stand-in for the old WeChat SDK (libammsdk.jar, package com.tencent.mm.sdk), which no registry serves.
// It shares nothing: no WeChat client exists here, so the API reports WeChat as not installed and every
// request as not sent (and logs that it was not sent).
// This is the SDK's internal logger: it writes to the Android log.
package com.tencent.mm.sdk.b;

import android.util.Log;

public final class b_2 {
    private b_2() {
    }

    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }
}
