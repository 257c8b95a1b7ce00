// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat.common;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Adds the thread an error happened on to an error event. */
public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public void a(JSONObject json, Thread thread) throws JSONException {
        if (thread != null) {
            json.put("thn", thread.getName());
            json.put("tid", thread.getId());
        }
    }
}
