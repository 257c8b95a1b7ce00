// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

public final class q {
    private q() {
    }

    /** Puts a non-empty string value; empty or null values are left out. */
    public static void a(JSONObject json, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            json.put(key, value);
        }
    }
}
